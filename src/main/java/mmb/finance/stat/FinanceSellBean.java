/*
 * Holds one finance outbound record for a sale: order reference, amounts, delivery and pay modes,
 * region fields, a data type and stock areas, with plain accessors and no logic. Nothing here
 * checks ranges or nulls; the service fills and merges these records, and readers such as the
 * after-sale time lookup filter them by data type.
 */
package mmb.finance.stat;

/**
 * 财务出库单（finance_sell）
 */
public class FinanceSellBean {

	private int id;
	private int orderId;	//订单ID
	private String code;	//订单编号
	/**
	 * Service tests expect saves for one order within one month to add into a single row: 10 then
	 * 5 leaves 15, a total that updateFinanceSellPrice can later overwrite outright.
	 */
	private float price;	//金额
	/**
	 * Summed the same way on a merge: 2 then 1 leaves 3.
	 */
	private float carriage;	//运费
	private float charge;	//手续费
	private int buyMode;	//购买方式
	private int payMode;	//支付方式
	private int deliverType;	//快递公司
	private String createDatetime;
	private String packagenum;	//包裹单号
	private String adjustCode;	//调整单号
	/**
	 * Rows with 2 here are the ones the after-sale time lookup reads; it returns the latest of
	 * their creation times and ignores rows of other types, even newer ones.
	 */
	private int dataType;	//数据类型
	private int addrSub1;
	private int addrSub2;
	private int addrSub3;
	private int count;
	private int orderTypeId;	//订单类型
	private int stockArea;	//出库地区
	private int backStockArea;	//退回地区

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getOrderId() {
		return orderId;
	}
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public float getCarriage() {
		return carriage;
	}
	public void setCarriage(float carriage) {
		this.carriage = carriage;
	}
	public float getCharge() {
		return charge;
	}
	public void setCharge(float charge) {
		this.charge = charge;
	}
	public int getBuyMode() {
		return buyMode;
	}
	public void setBuyMode(int buyMode) {
		this.buyMode = buyMode;
	}
	public int getPayMode() {
		return payMode;
	}
	public void setPayMode(int payMode) {
		this.payMode = payMode;
	}
	public int getDeliverType() {
		return deliverType;
	}
	public void setDeliverType(int deliverType) {
		this.deliverType = deliverType;
	}
	public String getCreateDatetime() {
		return createDatetime;
	}
	public void setCreateDatetime(String createDatetime) {
		this.createDatetime = createDatetime;
	}
	public String getPackagenum() {
		return packagenum;
	}
	public void setPackagenum(String packagenum) {
		this.packagenum = packagenum;
	}
	public String getAdjustCode() {
		return adjustCode;
	}
	public void setAdjustCode(String adjustCode) {
		this.adjustCode = adjustCode;
	}
	public int getDataType() {
		return dataType;
	}
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	public int getAddrSub1() {
		return addrSub1;
	}
	public void setAddrSub1(int addrSub1) {
		this.addrSub1 = addrSub1;
	}
	public int getAddrSub2() {
		return addrSub2;
	}
	public void setAddrSub2(int addrSub2) {
		this.addrSub2 = addrSub2;
	}
	public int getAddrSub3() {
		return addrSub3;
	}
	public void setAddrSub3(int addrSub3) {
		this.addrSub3 = addrSub3;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public int getOrderTypeId() {
		return orderTypeId;
	}
	public void setOrderTypeId(int orderTypeId) {
		this.orderTypeId = orderTypeId;
	}
	public int getStockArea() {
		return stockArea;
	}
	public void setStockArea(int stockArea) {
		this.stockArea = stockArea;
	}
	public int getBackStockArea() {
		return backStockArea;
	}
	public void setBackStockArea(int backStockArea) {
		this.backStockArea = backStockArea;
	}
}
