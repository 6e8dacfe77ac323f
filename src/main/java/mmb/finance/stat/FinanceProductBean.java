/*
 * Holds one product's running weighted-average cost: the tax-inclusive and tax-free unit prices,
 * their totals and the stock count they are averaged over, with plain accessors and no arithmetic
 * of its own.
 */
package mmb.finance.stat;

/**
 * 财务商品（finance_product）：实时加权平均成本
 */
public class FinanceProductBean {

	private int id;
	private int productId;	//商品ID
	private float price;	//含税均价
	private float notaxPrice;	//无税均价
	private double priceSum;	//含税总金额
	private double notaxPriceSum;	//无税总金额
	/**
	 * Tests expect price to keep its last value, not reset, when this count reaches zero.
	 */
	private int countSum;	//库存总数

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
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public float getNotaxPrice() {
		return notaxPrice;
	}
	public void setNotaxPrice(float notaxPrice) {
		this.notaxPrice = notaxPrice;
	}
	public double getPriceSum() {
		return priceSum;
	}
	public void setPriceSum(double priceSum) {
		this.priceSum = priceSum;
	}
	public double getNotaxPriceSum() {
		return notaxPriceSum;
	}
	public void setNotaxPriceSum(double notaxPriceSum) {
		this.notaxPriceSum = notaxPriceSum;
	}
	public int getCountSum() {
		return countSum;
	}
	public void setCountSum(int countSum) {
		this.countSum = countSum;
	}
}
