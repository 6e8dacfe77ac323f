/*
 * Holds one stock_batch row: its id, batch code, supplier, tax point and batch price.
 */
package adultadmin.bean.stock;

/**
 * 库存批次（stock_batch）
 */
public class StockBatchBean {

	private int id;
	/**
	 * DateUtil.getDateByCode reads characters two to nine of such a code as yyyyMMdd, so codes
	 * handed to it need that layout.
	 */
	private String code;	//批次号
	private int supplierId;	//供应商ID
	private float tax;	//税点
	private float price;	//批次价格

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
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
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
}
