/*
 * Mutable holder for one purchase-payment product line: fields only, each with a plain getter and
 * setter and no checks, so any value, including null strings, is stored as given. The service
 * tests write rows of this shape through a positional list whose order follows these fields after
 * id, and they expect negative product counts for purchase returns.
 */
package mmb.finance.stat;

/**
 * 财务采购付款商品（finance_buy_product）
 */
public class FinanceBuyProductBean {

	private int id;
	private int productId;	//商品ID
	/**
	 * Tests expect 3 here for an ordinary purchase return and 15 for a discount return.
	 */
	private int type;	//采购方式
	/**
	 * Signed: a return of two units is expected as -2.
	 */
	private int productCount;	//数量
	private String createDatetime;
	private int supplierId;	//供应商ID
	private double productPrice;	//单价
	private String billsNumCode;	//单据号
	private String buyOrderCode;	//采购单号
	private String adjustCode;	//调整单号
	/**
	 * Kept apart from tax; the tests carry 0.05 here and 0.13 in tax.
	 */
	private float taxPoint;	//扣税点
	private int balanceMode;	//结算方式
	private int productLineId;	//一级毛利
	private float tax;	//税点

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getProductId() {
		return productId;
	}
	public void setProductId(int productId) {
		this.productId = productId;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getProductCount() {
		return productCount;
	}
	public void setProductCount(int productCount) {
		this.productCount = productCount;
	}
	public String getCreateDatetime() {
		return createDatetime;
	}
	public void setCreateDatetime(String createDatetime) {
		this.createDatetime = createDatetime;
	}
	public int getSupplierId() {
		return supplierId;
	}
	public void setSupplierId(int supplierId) {
		this.supplierId = supplierId;
	}
	public double getProductPrice() {
		return productPrice;
	}
	public void setProductPrice(double productPrice) {
		this.productPrice = productPrice;
	}
	public String getBillsNumCode() {
		return billsNumCode;
	}
	public void setBillsNumCode(String billsNumCode) {
		this.billsNumCode = billsNumCode;
	}
	public String getBuyOrderCode() {
		return buyOrderCode;
	}
	public void setBuyOrderCode(String buyOrderCode) {
		this.buyOrderCode = buyOrderCode;
	}
	public String getAdjustCode() {
		return adjustCode;
	}
	public void setAdjustCode(String adjustCode) {
		this.adjustCode = adjustCode;
	}
	public float getTaxPoint() {
		return taxPoint;
	}
	public void setTaxPoint(float taxPoint) {
		this.taxPoint = taxPoint;
	}
	public int getBalanceMode() {
		return balanceMode;
	}
	public void setBalanceMode(int balanceMode) {
		this.balanceMode = balanceMode;
	}
	public int getProductLineId() {
		return productLineId;
	}
	public void setProductLineId(int productLineId) {
		this.productLineId = productLineId;
	}
	public float getTax() {
		return tax;
	}
	public void setTax(float tax) {
		this.tax = tax;
	}
}
