/*
 * Holds one stock-card movement for a product: where it happened, the document code and card type,
 * the quantity and amount moved, stock counts and cost after the move, plus batch, supplier and
 * tax data. The constants name the card types; the service factory also takes a card type to build
 * the service that books a movement. Fields have plain accessors and no checks.
 */
package mmb.finance.stat;

/**
 * 财务进销存卡片（finance_stock_card）
 */
public class FinanceStockCardBean {

	//卡片类型
	public static final int CARDTYPE_BUYSTOCKIN = 1;			//采购入库
	/**
	 * Tests expect this card for an ordinary purchase return, one without a discount type.
	 */
	public static final int CARDTYPE_CANCELBUYSTOCKIN = 2;		//采购退货
	public static final int CARDTYPE_STOCKEXCHANGEIN = 3;		//调拨入库
	public static final int CARDTYPE_STOCKEXCHANGEOUT = 4;		//调拨出库
	public static final int CARDTYPE_ORDERSTOCK = 5;			//销售出库
	public static final int CARDTYPE_CANCELORDERSTOCKIN = 6;	//取消订单入库
	public static final int CARDTYPE_AFTERSALESCANCELSTOCKIN = 7;	//售后入库
	/**
	 * Write-off; tests expect one card per batch it draws from, lowest batch id first.
	 */
	public static final int CARDTYPE_LOSE = 8;					//报损
	/**
	 * The tests hand this to the factory to obtain a BaseService for its shared calls.
	 */
	public static final int CARDTYPE_GET = 9;					//报溢
	public static final int CARDTYPE_SPECIALSALE = 10;			//特殊销售
	/**
	 * Used instead of the ordinary return type when the purchase return is marked as a discount
	 * return (return_type 1 in the tests).
	 */
	public static final int CARDTYPE_BUYRETURNTH = 11;			//采购折让退货


	private int id;
	private int stockType;	//仓库类型
	private int stockArea;	//库房
	private int stockId;	//货位ID
	private String code;	//单据号
	private int cardType;	//卡片类型
	private String createDatetime;
	/**
	 * Stays positive for an outbound move: a write-off of 3 is expected with 3 here.
	 */
	private int stockInCount;	//数量
	/**
	 * Quantity times the unit price used; with no batch the caller's price applies, so 1 unit at 8
	 * gives 8.0.
	 */
	private double stockInPriceSum;	//金额
	private int stockAllType;	//本库房全部类型库存
	private int stockAllArea;	//本类型全部库房库存
	private int currentStock;	//本库房本类型库存
	private int allStock;	//全部库存
	private float stockPrice;	//无税均价
	private double allStockPriceSum;	//全部库存金额
	private int productId;	//商品ID
	private int type;
	/**
	 * With no batch, tests expect the tax of the contract behind the last purchase, e.g. 0.13.
	 */
	private float tax;	//税点
	/**
	 * Names the batch the move drew from; empty, not null, when the product had no batch.
	 */
	private String stockBatchCode;	//批次号
	private int balanceMode;	//结算方式
	/**
	 * From the batch when there is one; otherwise tests expect the supplier of the product's last
	 * purchase stock-in.
	 */
	private int supplierId;	//供应商ID

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getStockType() {
		return stockType;
	}
	public void setStockType(int stockType) {
		this.stockType = stockType;
	}
	public int getStockArea() {
		return stockArea;
	}
	public void setStockArea(int stockArea) {
		this.stockArea = stockArea;
	}
	public int getStockId() {
		return stockId;
	}
	public void setStockId(int stockId) {
		this.stockId = stockId;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public int getCardType() {
		return cardType;
	}
	public void setCardType(int cardType) {
		this.cardType = cardType;
	}
	public String getCreateDatetime() {
		return createDatetime;
	}
	public void setCreateDatetime(String createDatetime) {
		this.createDatetime = createDatetime;
	}
	public int getStockInCount() {
		return stockInCount;
	}
	public void setStockInCount(int stockInCount) {
		this.stockInCount = stockInCount;
	}
	public double getStockInPriceSum() {
		return stockInPriceSum;
	}
	public void setStockInPriceSum(double stockInPriceSum) {
		this.stockInPriceSum = stockInPriceSum;
	}
	public int getStockAllType() {
		return stockAllType;
	}
	public void setStockAllType(int stockAllType) {
		this.stockAllType = stockAllType;
	}
	public int getStockAllArea() {
		return stockAllArea;
	}
	public void setStockAllArea(int stockAllArea) {
		this.stockAllArea = stockAllArea;
	}
	public int getCurrentStock() {
		return currentStock;
	}
	public void setCurrentStock(int currentStock) {
		this.currentStock = currentStock;
	}
	public int getAllStock() {
		return allStock;
	}
	public void setAllStock(int allStock) {
		this.allStock = allStock;
	}
	public float getStockPrice() {
		return stockPrice;
	}
	public void setStockPrice(float stockPrice) {
		this.stockPrice = stockPrice;
	}
	public double getAllStockPriceSum() {
		return allStockPriceSum;
	}
	public void setAllStockPriceSum(double allStockPriceSum) {
		this.allStockPriceSum = allStockPriceSum;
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
	public float getTax() {
		return tax;
	}
	public void setTax(float tax) {
		this.tax = tax;
	}
	public String getStockBatchCode() {
		return stockBatchCode;
	}
	public void setStockBatchCode(String stockBatchCode) {
		this.stockBatchCode = stockBatchCode;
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
}
