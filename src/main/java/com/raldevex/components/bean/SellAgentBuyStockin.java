/*
 * Serializable bean for one stock-in record: string ID, codes, batch code and product line ID, an
 * int type and order ID, a money amount, and a creation time held as text with no parsing.
 */
package com.raldevex.components.bean;

import java.io.Serializable;

public class SellAgentBuyStockin implements Serializable {
	/**
	 * A fixed version ID keeps serialized objects readable while the field set stays the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves every String null and every number zero so callers or frameworks can fill it through
	 * the setters.
	 */
	public SellAgentBuyStockin() {
		
	}
	
	/**
	 * Sets all nine fields in one step, in the same order as the field declarations below.
	 */
	public SellAgentBuyStockin(String id, String code, String outSideCode, int type,
			String createTime, String batchCode, double money,
			String productLineId, int orderId) {
		
		this.id = id;
		this.code = code;
		this.outSideCode = outSideCode;
		this.type = type;
		this.createTime = createTime;
		this.batchCode = batchCode;
		this.money = money;
		this.productLineId = productLineId;
		this.orderId = orderId;
	}
	
	private String id;
	private String code;
	private String outSideCode;
	private int type;
	private String createTime;
	private String batchCode;
	private double money;
	private String productLineId;
	private int orderId;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getBatchCode() {
		return batchCode;
	}
	public void setBatchCode(String batchCode) {
		this.batchCode = batchCode;
	}
	public double getMoney() {
		return money;
	}
	public void setMoney(double money) {
		this.money = money;
	}
	public String getProductLineId() {
		return productLineId;
	}
	public void setProductLineId(String productLineId) {
		this.productLineId = productLineId;
	}
	public int getOrderId() {
		return orderId;
	}
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}
	public String getOutSideCode() {
		return outSideCode;
	}
	public void setOutSideCode(String outSideCode) {
		this.outSideCode = outSideCode;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
