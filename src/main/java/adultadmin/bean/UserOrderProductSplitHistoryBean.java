/*
 * Holds one row of user_order_product_split_history, a product line of an order with its quantity,
 * sale, cost and discounted prices and three catalog levels; the gift flag is not kept here, since
 * the reader in SaleOutInBaseData sorts each row into a product list or a gift list instead.
 */
package adultadmin.bean;

/**
 * 订单商品明细（user_order_product_split_history），普通商品与赠品分列
 */
public class UserOrderProductSplitHistoryBean {

	private int productId;	//商品ID
	/**
	 * SaleOutInBaseData lowers this in memory as units are shipped against the line, so after that
	 * pass it holds what is left, not what was ordered.
	 */
	private int count;	//数量
	private float price;	//售价
	private float price5;	//成本价
	private float dprice;	//折后价
	private double notaxPrice;	//无税成本价
	private int productParentId1;	//一级目录
	private int productParentId2;	//二级目录
	private int productParentId3;	//三级目录

	public int getProductId() {
		return productId;
	}
	public void setProductId(int productId) {
		this.productId = productId;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public float getPrice5() {
		return price5;
	}
	public void setPrice5(float price5) {
		this.price5 = price5;
	}
	public float getDprice() {
		return dprice;
	}
	public void setDprice(float dprice) {
		this.dprice = dprice;
	}
	public double getNotaxPrice() {
		return notaxPrice;
	}
	public void setNotaxPrice(double notaxPrice) {
		this.notaxPrice = notaxPrice;
	}
	public int getProductParentId1() {
		return productParentId1;
	}
	public void setProductParentId1(int productParentId1) {
		this.productParentId1 = productParentId1;
	}
	public int getProductParentId2() {
		return productParentId2;
	}
	public void setProductParentId2(int productParentId2) {
		this.productParentId2 = productParentId2;
	}
	public int getProductParentId3() {
		return productParentId3;
	}
	public void setProductParentId3(int productParentId3) {
		this.productParentId3 = productParentId3;
	}
}
