/*
 * Holds one product line of a finance outbound record, tied to that record through financeSellId
 * and to the order through orderId, carrying sale, discounted and cost prices, category ids,
 * supplier and tax data. It has plain accessors and no logic; the service decides whether a save
 * adds a row or merges into an existing one.
 */
package mmb.finance.stat;

/**
 * 财务出库单商品（finance_sell_product）
 */
public class FinanceSellProductBean {

	private int id;
	/**
	 * Ties the line to its FinanceSellBean record; the merge tests pass the id returned when that
	 * record was saved.
	 */
	private int financeSellId;	//财务出库单ID
	private int orderId;	//订单ID
	private String adjustCode;	//调整单号
	private int productId;	//商品ID
	/**
	 * Service tests expect repeated saves of the same line within one month to add up here: 2 then
	 * 3 leaves 5, still in one row.
	 */
	private int buyCount;	//数量
	private float price;	//售价
	private float dprice;	//折后价
	/**
	 * Float, while the tax-free cost below is double, so the two do not round alike.
	 */
	private float price5;	//成本价
	private int productLine;	//一级毛利
	private int parentId1;
	private int parentId2;
	private int parentId3;
	private String createDatetime;
	/**
	 * Part of what keeps lines apart: in the tests, changing it to 4 makes the next save add a
	 * second row instead of merging.
	 */
	private int dataType;	//数据类型
	private int balanceMode;	//结算方式
	private int supplierId;	//供应商ID
	private double notaxPrice;	//无税成本价
	private double tax;	//税点

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getFinanceSellId() {
		return financeSellId;
	}
	public void setFinanceSellId(int financeSellId) {
		this.financeSellId = financeSellId;
	}
	public int getOrderId() {
		return orderId;
	}
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}
	public String getAdjustCode() {
		return adjustCode;
	}
	public void setAdjustCode(String adjustCode) {
		this.adjustCode = adjustCode;
	}
	public int getProductId() {
		return productId;
	}
	public void setProductId(int productId) {
		this.productId = productId;
	}
	public int getBuyCount() {
		return buyCount;
	}
	public void setBuyCount(int buyCount) {
		this.buyCount = buyCount;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public float getDprice() {
		return dprice;
	}
	public void setDprice(float dprice) {
		this.dprice = dprice;
	}
	public float getPrice5() {
		return price5;
	}
	public void setPrice5(float price5) {
		this.price5 = price5;
	}
	public int getProductLine() {
		return productLine;
	}
	public void setProductLine(int productLine) {
		this.productLine = productLine;
	}
	public int getParentId1() {
		return parentId1;
	}
	public void setParentId1(int parentId1) {
		this.parentId1 = parentId1;
	}
	public int getParentId2() {
		return parentId2;
	}
	public void setParentId2(int parentId2) {
		this.parentId2 = parentId2;
	}
	public int getParentId3() {
		return parentId3;
	}
	public void setParentId3(int parentId3) {
		this.parentId3 = parentId3;
	}
	public String getCreateDatetime() {
		return createDatetime;
	}
	public void setCreateDatetime(String createDatetime) {
		this.createDatetime = createDatetime;
	}
	public int getDataType() {
		return dataType;
	}
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	public int getBalanceMode() {
		return balanceMode;
	}
	public void setBalanceMode(int balanceMode) {
		this.balanceMode = balanceMode;
	}
	public int getSupplierId() {
		return supplierId;
	}
	public void setSupplierId(int supplierId) {
		this.supplierId = supplierId;
	}
	public double getNotaxPrice() {
		return notaxPrice;
	}
	public void setNotaxPrice(double notaxPrice) {
		this.notaxPrice = notaxPrice;
	}
	public double getTax() {
		return tax;
	}
	public void setTax(double tax) {
		this.tax = tax;
	}
}
