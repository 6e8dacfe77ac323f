/*
 * Holds one product's line in a finance cost calculation: its stock-location IDs, in and out
 * quantities and prices, and cost price with and without tax. The finance services read it field
 * by field, for example out count, cost price and location ID when stock leaves, or in count and
 * in price when it arrives, and log whole lists of it through toString.
 */
package com.raldevex.components.bean;

//文件描述：财务成本参考 支持多产品 相关实体类
public class BaseProductInfo implements Cloneable {
	private Integer productStockId;	//货位ID
	private Integer id;				//产品ID
	private Integer inCount;  		//入库数量
	private Integer outCount; 		//出库数量
	
	private Float inPrice;    		//入库价
	private Float outPrice;			//出库价
	private Integer productStockOutId;	//出库的货位ID
	private Float price;			//计入成本价
	private Float notaxPrice;		//计入成本价（不含税）
	
	public Integer getProductStockId() {
		return productStockId;
	}
	public void setProductStockId(Integer productStockId) {
		this.productStockId = productStockId;
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Integer getInCount() {
		return inCount;
	}
	public void setInCount(Integer inCount) {
		this.inCount = inCount;
	}
	public Integer getOutCount() {
		return outCount;
	}
	public void setOutCount(Integer outCount) {
		this.outCount = outCount;
	}
	public Float getInPrice() {
		return inPrice;
	}
	public void setInPrice(Float inPrice) {
		this.inPrice = inPrice;
	}
	public Float getOutPrice() {
		return outPrice;
	}
	public void setOutPrice(Float outPrice) {
		this.outPrice = outPrice;
	}
	public Integer getProductStockOutId() {
		return productStockOutId;
	}
	public void setProductStockOutId(Integer productStockOutId) {
		this.productStockOutId = productStockOutId;
	}
	public Float getPrice() {
		return price;
	}
	public void setPrice(Float price) {
		this.price = price;
	}
	public Float getNotaxPrice() {
		return notaxPrice;
	}
	public void setNotaxPrice(Float notaxPrice) {
		this.notaxPrice = notaxPrice;
	}
	
	/**
	 * Prints every field as key=value inside braces, so logging a List of these shows each product
	 * on one line; a null field appears as the text null.
	 */
	@Override
	public String toString() {
		StringBuilder log = new StringBuilder();
		log.append("{id=").append(this.id).append(",");
		log.append("inCount=").append(this.inCount).append(",");
		log.append("outCount=").append(this.outCount).append(",");
		log.append("inPrice=").append(this.inPrice).append(",");
		log.append("outPrice=").append(this.outPrice).append(",");
		log.append("productStockId=").append(this.productStockId).append(",");
		log.append("productStockOutId=").append(this.productStockOutId).append(",");
		log.append("price=").append(this.price).append(",");
		log.append("notaxPrice=").append(this.notaxPrice).append("}");
		return log.toString();
	}
	
	/**
	 * super.clone gives a field-by-field copy; every field is an immutable Integer or Float, so
	 * changing a setter on the copy never affects the source.
	 */
	@Override
	public BaseProductInfo clone() throws CloneNotSupportedException {
		return (BaseProductInfo) super.clone();
	}
}
