/*
 * Holds one line of a consignment return: product id and code, count, unit price and money,
 * supplier, first-level margin line and batch code, linked to its return order by that order's
 * string id.
 */
package com.raldevex.components.bean;

import java.io.Serializable;

/**
 * 代销退货单商品（sell_agent_buy_return_product）
 */
public class SellAgentBuyReturnProduct implements Serializable {

	/**
	 * Fixed so serialized copies survive compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Matches the String id of SellAgentBuyReturnBean; through BaseServiceImpl.toColumn this name
	 * maps to sell_agent_buyreturn_id, with no underscore between buy and return.
	 */
	private String sellAgentBuyreturnId;	//代销退货单ID
	private int productId;	//商品ID
	private String productCode;	//商品编号
	private int count;	//数量
	private double money;	//金额
	/**
	 * price and money are stored separately; nothing here keeps money equal to count times price.
	 */
	private double price;	//单价
	private int type;
	private int supplierId;	//供应商ID
	private int productLineId;	//一级毛利
	/**
	 * DateUtil.getDateByCode expects the date as yyyyMMdd after the code's first character.
	 */
	private String batchCode;	//批次号

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSellAgentBuyreturnId() {
		return sellAgentBuyreturnId;
	}
	public void setSellAgentBuyreturnId(String sellAgentBuyreturnId) {
		this.sellAgentBuyreturnId = sellAgentBuyreturnId;
	}
	public int getProductId() {
		return productId;
	}
	public void setProductId(int productId) {
		this.productId = productId;
	}
	public String getProductCode() {
		return productCode;
	}
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public double getMoney() {
		return money;
	}
	public void setMoney(double money) {
		this.money = money;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getSupplierId() {
		return supplierId;
	}
	public void setSupplierId(int supplierId) {
		this.supplierId = supplierId;
	}
	public int getProductLineId() {
		return productLineId;
	}
	public void setProductLineId(int productLineId) {
		this.productLineId = productLineId;
	}
	public String getBatchCode() {
		return batchCode;
	}
	public void setBatchCode(String batchCode) {
		this.batchCode = batchCode;
	}
}
