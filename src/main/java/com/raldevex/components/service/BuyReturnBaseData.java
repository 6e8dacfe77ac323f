/*
 * Records a purchase return in finance data: it reads the return's header, picks the card type and
 * finance purchase type from the return type, and takes the tax rate from the stock batch. It then
 * settles balance mode and supplier, from the buy order when there is one and from the return's
 * own product rows when not. Each product then gets a batch out-movement and a negative purchase
 * entry, and the sum of count times price is posted as one negative purchase payment.
 */
package com.raldevex.components.service;

import adultadmin.bean.stock.StockBatchBean;
import adultadmin.util.Arith;
import adultadmin.util.DateUtil;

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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 文件描述：采购退货 财务成本基础数据
 */
public class BuyReturnBaseData extends BaseService implements FinanceBaseDataService {

	/**
	 * One static logger shared by every instance.
	 */
	private static Log log=LogFactory.getLog("debug.Log");
	
	public BuyReturnBaseData(Connection conn) {
		super.setConn(conn);
	}
	
	@Override
	public void acquireFinanceBaseData(List<BaseProductInfo> productInfoList, String code, int userId, int stockType, int stockArea)
			throws Exception {
		StringBuilder logs=new StringBuilder();
		logs.append("采购退货：{");
		logs.append("code=").append(code).append(",");
		logs.append("userId=").append(userId).append(",");
		logs.append("stockType=").append(stockType).append(",");
		logs.append("stockArea=").append(stockArea).append(",");
		logs.append("productInfoList=").append(productInfoList).append("}");
		log.info(logs);
		
		// The map holds the last matching row; if no return matches it is empty and every get
		// returns null.
		Map<String, String> map = getBuyReturnInfo(code);
		
		//是否折扣退 
		int cardType = FinanceStockCardBean.CARDTYPE_CANCELBUYSTOCKIN;
		//财务采购方式
		int financeBuyProductType = 3;
		// Only the text "1" switches to the discount card type and purchase type 15; any other
		// value, null included, keeps the cancel card type and type 3.
		if("1".equals(map.get("returnType"))) {
			
			cardType = FinanceStockCardBean.CARDTYPE_BUYRETURNTH;
			
			//折让退货的采购方式(15 采购折让退货)
			financeBuyProductType = 15;
			
		} 
		
		// Every product of the return uses the tax rate from this one batch.
		StockBatchBean stockBatchBean = getStockBatch("code='" + map.get("batchCode") + "'");
		
		float tax = stockBatchBean.getTax();
		
		//供应商ID
		int supplierId = 0;
		
		int balanceMode = 0;
		// With no buy order the left join gives a null or blank order code, and balance mode is
		// fixed at 2.
		if(StringUtils.isBlank(map.get("buyOrderCode"))) {
			
			// 无采购单时结算方式为2，供应商以TH单为准
			balanceMode = 2;
			
			// The return code is written as the order code, so the purchase entries and payment
			// below get a non-null code.
			map.put("buyOrderCode", code);
			
			// A zero tax point keeps the Float.parseFloat calls below from getting null.
			map.put("taxPoint", "0");
			
			// Supplier comes from the return's first product row.
			supplierId = getThSupplierId(code);
			
		} else {
			
			// With a buy order, balanceMode and supplierId are parsed from the query;
			// Integer.parseInt throws if balanceMode is null, and a supplier without a row is 0.
			balanceMode = Integer.parseInt(map.get("balanceMode"));
			
			supplierId = map.get("supplierId") == null ? 0 : Integer.parseInt(map.get("supplierId"));
			
			// 采购单没有扣税点时按0
			if (map.get("taxPoint") == null) {
				map.put("taxPoint", "0");
			}
			
		}

		// Sum of out count times out price, posted as the negative payment after the loop.
		double totalMoney = 0d;
		
		for (BaseProductInfo productInfo : productInfoList) {
			// Example: 2 units at 10.5 and 3 units at 4.0 give 21 + 12 = 33, so the payment below
			// is -33; unlike stock-in, this total is not rounded.
			totalMoney = Arith.add(totalMoney, Arith.mul(productInfo.getOutCount().intValue(), productInfo.getOutPrice().floatValue()));
			// Each product takes stock out of the return's batch at its location; the date is
			// formatted again on each call.
			dealBuyOutStockBatch(map.get("batchCode"), productInfo.getId(), stockArea, stockType,
					productInfo.getOutPrice(), cardType, productInfo.getOutCount(), code, userId, "采购退货", balanceMode, dateFormat.format(new Date()), productInfo.getProductStockId());
			// The count is negated so the entry reverses purchased quantity.
			dealFinanceBuyProduct(productInfo.getId(), code, map.get("buyOrderCode"), dateFormat.format(new Date()), -productInfo.getOutCount(), 
					productInfo.getOutPrice(), tax, balanceMode, supplierId, Float.parseFloat(map.get("taxPoint")), financeBuyProductType);
		}
		
		// The negated total is posted once for the whole return, with the product line looked up
		// from the return code.
		addFinanceBuyPay(code, -totalMoney, DateUtil.getNow(), map.get("buyOrderCode"), supplierId, Float.parseFloat(map.get("taxPoint")), 
				balanceMode, financeBuyProductType, tax, 0, 0, null, 0f, getProductLineIdByBuyReturn(code), 0);
		
	}

	/**
	 * 
	 * 获取采购退货信息
	 * @param code
	 * @return
	 * @throws SQLException
	 */
	private Map<String, String> getBuyReturnInfo(String code) throws SQLException {
		
		// Left joins keep a row for a return with no buy order or supplier, leaving those columns
		// null; IFNULL turns a missing supplier tax into 0.
		StringBuilder buyOrderSql = new StringBuilder();
		buyOrderSql.append("select bo.id buyOrderId,bo.tax_point,bo.code buyOrderCode,IFNULL(ssi.tax_point,0) tax,br.code,")
			.append("br.batch_code,ssi.id,bo.balance_mode balanceMode,br.return_type");
		buyOrderSql.append(" from buy_return br ");
		buyOrderSql.append(" left join buy_order bo on br.buy_order_id=bo.id");
		buyOrderSql.append(" left join supplier_standard_info ssi on ssi.id=bo.proxy_id where br.code=?");
		ResultSet rs = null;
		PreparedStatement ps = null;
		Map<String, String> map = new HashMap<String, String>();
		try {
			
			ps = getConn().prepareStatement(buyOrderSql.toString());
			ps.setString(1, code);
			rs = ps.executeQuery();
			// Each row overwrites the same keys, so if several rows match the code the last one
			// wins.
			while (rs.next()) {
				
				//批次号
				map.put("batchCode", rs.getString("batch_code"));
				
				//扣税点
				map.put("taxPoint", rs.getString("tax_point"));
				
				//税
				map.put("tax", rs.getString("tax"));
				
				//采购退货单号
				map.put("code", rs.getString("code"));
				
				//供应商Id
				map.put("supplierId", rs.getString("id"));
				
				//结算方式
				map.put("balanceMode", rs.getString("balanceMode"));
				
				//退货类型
				map.put("returnType", rs.getString("return_type"));
				
				//采购单code
				map.put("buyOrderCode", rs.getString("buyOrderCode"));
				
				//采购单ID
				map.put("buyOrderId", rs.getString("buyOrderId"));
				
			}
			return map;
		} finally {
			// The statement is closed first; by the JDBC rules this also closes its result set, so
			// the second close has no further effect.
			if(ps != null) {
				ps.close();
			}
			if(rs != null) {
				rs.close();
			}
		}
		
	
	}
	
	/**
	 * 
	 * TH单的供应商  以TH单上的供应商为准
	 * @param buyReturnCode
	 * @return
	 * @throws SQLException
	 */
	private int getThSupplierId(String buyReturnCode) throws SQLException {
		
		// Reads the supplier stored on the return's product rows, joined through the return's ID.
		StringBuilder sql = new StringBuilder();
		sql.append("select brp.product_proxy_id ");
		sql.append(" from buy_return br join buy_return_product brp on br.id=brp.buy_return_id where ");
		sql.append("br.code=?");
		
		int supplierId = 0;
		
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			
			ps = getConn().prepareStatement(sql.toString());
			ps.setString(1, buyReturnCode);
			
			rs = ps.executeQuery();
			
			// Only the first row is read; with no product rows the supplier stays 0.
			if (rs.next()) {
				
				supplierId = rs.getInt("product_proxy_id");
				
			}
			
		} finally {
			
			if(ps != null) {
				ps.close();
			}
			
			if(rs != null) {
				rs.close();
			}
			
		}
		
		return supplierId;
		
	}
}
