/*
 * Holds one stock_batch_log row, tying a batch code to a product and supplier with a tax point and
 * batch price; with no id property, BaseServiceImpl.addXXX would insert all five values and leave
 * none to the database.
 */
package adultadmin.bean.stock;

/**
 * 批次操作流水（stock_batch_log）
 */
public class StockBatchLogBean {

	private String batchCode;	//批次号
	private int productId;	//商品ID
	private int supplierId;	//供应商ID
	private float tax;	//税点
	private float batchPrice;	//批次价格

	public String getBatchCode() {
		return batchCode;
	}
	public void setBatchCode(String batchCode) {
		this.batchCode = batchCode;
	}
	public int getProductId() {
		return productId;
	}
	public void setProductId(int productId) {
		this.productId = productId;
	}
	public int getSupplierId() {
		return supplierId;
	}
	public void setSupplierId(int supplierId) {
		this.supplierId = supplierId;
	}
	public float getTax() {
		return tax;
	}
	public void setTax(float tax) {
		this.tax = tax;
	}
	public float getBatchPrice() {
		return batchPrice;
	}
	public void setBatchPrice(float batchPrice) {
		this.batchPrice = batchPrice;
	}
}
