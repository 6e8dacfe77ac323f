/*
 * Holds one sell_agent_buy_return row: a consignment return with its own code and outside code,
 * money, creation time and type, tied to an order and an after-sale order by int ids while its own
 * id is a string.
 */
package com.raldevex.components.bean;

import java.io.Serializable;

/**
 * 代销退货单（sell_agent_buy_return）
 */
public class SellAgentBuyReturnBean implements Serializable {

	/**
	 * Fixed at 1L so serialized copies stay readable across compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String code;	//单号
	private String outSideCode;	//外部单号
	private double money;	//金额
	private String createTime;
	private int type;
	/**
	 * These int ids read as 0 when unset or when stored as NULL and loaded through
	 * BaseServiceImpl.
	 */
	private int orderId;	//订单ID
	private int afterSaleOrderId;	//售后单ID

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
	public String getOutSideCode() {
		return outSideCode;
	}
	public void setOutSideCode(String outSideCode) {
		this.outSideCode = outSideCode;
	}
	public double getMoney() {
		return money;
	}
	public void setMoney(double money) {
		this.money = money;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getOrderId() {
		return orderId;
	}
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}
	public int getAfterSaleOrderId() {
		return afterSaleOrderId;
	}
	public void setAfterSaleOrderId(int afterSaleOrderId) {
		this.afterSaleOrderId = afterSaleOrderId;
	}
}
