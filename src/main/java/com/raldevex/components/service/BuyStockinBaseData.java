/*
 * Records a purchase stock-in in finance data: it loads the buy order, supplier and stock-in
 * details for the code, and a linked contract's tax replaces the supplier tax. For each product it
 * creates a stock batch, updates the order line's in price, adds a purchase entry and adds count
 * times price to a total. After the loop the total, rounded to three places, is posted as one
 * purchase payment. Null map values fall back to 0 in most places, but the buy order ID and code
 * must be present.
 */
package com.raldevex.components.service;

import adultadmin.bean.stock.ProductStockBean;
import adultadmin.util.Arith;

import com.raldevex.components.bean.BaseProductInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mmb.finance.stat.FinanceStockCardBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 文件描述：  采购入库 财务成本基础数据
 */
public class BuyStockinBaseData extends BaseService implements FinanceBaseDataService {
	
	/**
	 * One static logger shared by every instance.
	 */
	private static Log log=LogFactory.getLog("debug.Log");
	
	/**
	 * Stores the connection in BaseService for every inherited helper used below.
	 */
	public BuyStockinBaseData(Connection conn) {
		super.setConn(conn);
	}

	@Override
	public void acquireFinanceBaseData(List<BaseProductInfo> baseProductInfoList, String code, int userId,
			int stockType, int stockArea) throws Exception {
		StringBuilder logs=new StringBuilder();
		logs.append("采购入库：{");
		logs.append("code=").append(code).append(",");
		logs.append("userId=").append(userId).append(",");
		logs.append("stockType=").append(stockType).append(",");
		logs.append("stockArea=").append(stockArea).append(",");
		logs.append("productInfoList=").append(baseProductInfoList).append("}");
		log.info(logs);
		
		// Empty when no stock-in matches the code; the later parse of buyOrderId and toString on
		// buyOrderCode then throw.
		Map<String, String> buyInfoMap = getBuyInfo(code);
		
		//采购单信息是否关联合同单
		if(buyInfoMap.get("contractId") != null && Integer.parseInt(buyInfoMap.get("contractId")) > 0) {
			
			//商品采购合同的税点
			float contractTax = getContractTax(Integer.parseInt(buyInfoMap.get("contractId")));
			// Stored as text so the shared null-or-parse steps below read it like the supplier
			// tax; for example a contract tax of 13.0 is stored as "13.0".
			buyInfoMap.put("tax", String.valueOf(contractTax));
			
		}
		
		double totalMoney = 0d;//总金额
	
		// Each product goes through the same steps in order: create the batch, update the order
		// line's price, add the purchase entry, then add to the total.
		for (BaseProductInfo baseProductInfo : baseProductInfoList) {
			// 创建库存批次
			dealInStockBatch(buyInfoMap.get("code"), code, stockType, 
					baseProductInfo.getId(), stockArea, baseProductInfo.getInPrice(), baseProductInfo.getInCount(), 
					buyInfoMap.get("tax") == null ? 0f : Float.parseFloat(buyInfoMap.get("tax")), baseProductInfo.getProductStockId(),
					buyInfoMap.get("supplierId") == null ? 0 : Integer.parseInt(buyInfoMap.get("supplierId")) 
					, userId, "采购入库", FinanceStockCardBean.CARDTYPE_BUYSTOCKIN, dateFormat.format(new Date()), 
					buyInfoMap.get("balanceMode") == null ? 0 : Integer.parseInt(buyInfoMap.get("balanceMode")));
		
			// Unlike the other fields, buyOrderId is parsed with no null fallback.
			updateBuyOrderProductInPrice(Integer.parseInt(buyInfoMap.get("buyOrderId")), 
					baseProductInfo.getInCount(), baseProductInfo.getId(), baseProductInfo.getInPrice());
			
			// The in count goes in as a positive quantity, and the last argument passes 0 as the
			// purchase type.
			dealFinanceBuyProduct(baseProductInfo.getId(), code, buyInfoMap.get("buyOrderCode").toString(), dateFormat.format(new Date()), baseProductInfo.getInCount(), 
					baseProductInfo.getInPrice(), buyInfoMap.get("tax") == null ? 0f : Float.parseFloat(buyInfoMap.get("tax")), 
					buyInfoMap.get("balanceMode") == null ? 0 : Integer.parseInt(buyInfoMap.get("balanceMode"))
					, buyInfoMap.get("supplierId") == null ? 0 : Integer.parseInt(buyInfoMap.get("supplierId"))
					, buyInfoMap.get("taxPoint") == null ? 0f : Float.parseFloat(buyInfoMap.get("taxPoint")), 0);
			
			
			// Example: 4 units at 2.5 and 1 unit at 7.0 give 10 + 7 = 17.
			totalMoney = Arith.add(totalMoney, Arith.mul(baseProductInfo.getInCount().intValue(), baseProductInfo.getInPrice().floatValue()));
		
		}
		
		// Rounded to three decimals before the payment. The payment call below takes the product
		// line from the buy order and the first product's ID, so an empty list throws
		// IndexOutOfBoundsException there.
		totalMoney = Arith.round(totalMoney, 3);
		
		// 采购付款(财务)
		addFinanceBuyPay(code, totalMoney, dateFormat.format(new Date()), buyInfoMap.get("buyOrderCode").toString(), 
				buyInfoMap.get("supplierId") == null ? 0 : Integer.parseInt(buyInfoMap.get("supplierId")), 
						Float.parseFloat(buyInfoMap.get("taxPoint") == null ? "0" : buyInfoMap.get("taxPoint")), 
						buyInfoMap.get("balanceMode") == null ? 0 : Integer.parseInt(buyInfoMap.get("balanceMode")) 
						, 0, 
						Float.parseFloat(buyInfoMap.get("tax") == null ? "0" : buyInfoMap.get("tax")), 0, 0, "", 0f, 
						getProductLineIdByBuyOrder(buyInfoMap.get("buyOrderId").toString(), baseProductInfoList.get(0).getId()), -1);
		
		
	}

	/**
	 * 
	 * 查询采购入库信息
	 * @param code 采购入库code
	 * @return
	 * @throws SQLException
	 */
	private Map<String, String> getBuyInfo(String code) throws SQLException {
		
		// Inner joins from buy order to buy stock to stock-in mean a stock-in with no linked order
		// returns no row; only the supplier is a left join, so its ID and tax may be null.
		StringBuilder buyOrderSql = new StringBuilder();
		buyOrderSql.append("select bo.id buyOrderId,bsi.stock_area,bsi.stock_type,bo.tax_point,ssi.tax_point tax,bs.code,")
			.append("ssi.id,bo.balance_mode,bs.type,bo.id buyOrderId,bo.code buyOrderCode,bo.contract_id ");
		buyOrderSql.append(" from buy_order bo join buy_stock bs on bs.buy_order_id=bo.id");
		buyOrderSql.append(" join buy_stockin bsi on bsi.buy_stock_id=bs.id");
		buyOrderSql.append(" left join supplier_standard_info ssi on ssi.id=bo.proxy_id where bsi.code=?");
		ResultSet rs = null;
		PreparedStatement ps = null;
		Map<String, String> map = new HashMap<String, String>();
		try {
			
			ps = getConn().prepareStatement(buyOrderSql.toString());
			ps.setString(1, code);
			rs = ps.executeQuery();
			// Each row overwrites the same keys, so the last row wins; the stock type is stored
			// after mapping through getProductStockType.
			while (rs.next()) {
				
				//地区
				map.put("stockArea", rs.getString("stock_area"));
				
				//货源类型
				map.put("stockType", getProductStockType(rs.getInt("type")) + "");
				
				//扣税点
				map.put("taxPoint", rs.getString("tax_point"));
				
				//税
				map.put("tax", rs.getString("tax"));
				
				//采购入库单号
				map.put("code", rs.getString("code"));
				
				//供应商Id
				map.put("supplierId", rs.getString("id"));
				
				//结算方式
				map.put("balanceMode", rs.getString("balance_mode"));
				
				//采购单Id
				map.put("buyOrderId", rs.getString("buyOrderId"));
				
				//采购单code
				map.put("buyOrderCode", rs.getString("buyOrderCode"));
				
				//合同ID
				map.put("contractId", rs.getString("contract_id"));
				
				//采购单ID
				map.put("buyOrderId", rs.getString("buyOrderId"));
				
			}
			return map;
		} finally {
			if(ps != null) {
				ps.close();
			}
			if(rs != null) {
				rs.close();
			}
		}
		
	}
	
	/**
	 * Maps the buy stock type column to a product stock type for getBuyInfo.
	 */
	private int getProductStockType(int type) {
		//type 1 合格品，其余为待检区
		if (type == 1) {
			return ProductStockBean.STOCKTYPE_QUALIFIED;
		} else {
			return ProductStockBean.STOCKTYPE_CHECK;
		}
	}
	
	/**
	 * 
	 * 获取商品采购合同  税点
	 * @param contractId 合同ID
	 * @return
	 * @throws Exception
	 */
	private float getContractTax(int contractId) throws Exception {
		
		// The contract ID is appended as an int, so only digits go into the query text.
		StringBuilder sql = new StringBuilder();
		sql.append("select tax from supplier_contract_info where id=");
		sql.append(contractId);
		
		ResultSet rs = null;
		PreparedStatement ps = null;
		float contractTax = 0f;
		try {
			
			ps = getConn().prepareStatement(sql.toString());
			rs = ps.executeQuery();
			// A missing contract row leaves the tax at 0.
			if (rs.next()) {
				
				contractTax = rs.getFloat("tax");
				
			}
			
		} finally {
			
			// The statement is closed first; by the JDBC rules this also closes its result set.
			if(ps != null) {
				ps.close();
			}
			
			if(rs != null) {
				rs.close();
			}
			
		}
		return contractTax;
		
	}
	
}
