/*
 * Records a stock transfer for each product: reads the type and area of the source and target
 * product_stock rows, then lists the source stock batches. Each batch goes through
 * dealStockExchangeOut, and the count it returns is passed to dealStockExchangeIn together with
 * the same batch code, price, tax and supplier. The remaining transfer count drops by each batch's
 * full count until it reaches zero or below. When the source has no batches, a Z-coded batch with
 * a three-digit daily sequence is built, and the whole count moves at the product's current
 * finance cost.
 */
package com.raldevex.components.service;

import adultadmin.bean.stock.StockBatchBean;

import com.raldevex.components.bean.BaseProductInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mmb.finance.stat.FinanceProductBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 调拨基础数据
 */
public class StockExchangeBaseData extends BaseService implements FinanceBaseDataService {

	private static Log log = LogFactory.getLog("debug.Log");
	
	public StockExchangeBaseData(Connection conn) {
		super.setConn(conn);
	}

	@Override
	public void acquireFinanceBaseData(
			List<BaseProductInfo> baseProductInfoList,
			String code,
			int userId, int stockType, int stockArea)
			throws Exception {
		StringBuilder logs = new StringBuilder();
		logs.append("调拨：{");
		logs.append("code=").append(code).append(",");
		logs.append("userId=").append(userId).append(",");
		logs.append("stockType=").append(stockType).append(",");
		logs.append("stockArea=").append(stockArea).append(",");
		logs.append("productInfoList=").append(baseProductInfoList).append("}");
		log.info(logs);
		
		for(BaseProductInfo baseProductInfo : baseProductInfoList) {
			//获取库存信息
			Map<String,Object> mapOut = getStockProduct(
				baseProductInfo.getProductStockOutId());
			Map<String,Object> mapIn = getStockProduct(
				baseProductInfo.getProductStockId());
			
			//获取调出库存批次信息
			List<Map<String,Object>> stockBatchList = 
				getStockBachList(baseProductInfo.getId(),
					Integer.parseInt(mapOut.get("stockType").toString()),
					Integer.parseInt(mapOut.get("stockArea").toString()));
			//获取返款类型
			int balanceMode = super.getSaleTypeByProductId(baseProductInfo.getId());
			//遍历出库批次，进行出库和入库
			int exchangeCount = baseProductInfo.getOutCount();
			for(Map<String,Object> stockBatch : stockBatchList) {
				//出库
				int count = dealStockExchangeOut(code,
						Integer.parseInt(stockBatch.get("stockBatchId").toString()),
						exchangeCount, 
						Integer.parseInt(stockBatch.get("batchCount").toString()),
						Integer.parseInt(mapOut.get("stockType").toString()),
						Integer.parseInt(mapOut.get("stockArea").toString()),
						stockBatch.get("stockBatchCode").toString(),
						baseProductInfo.getId(),
						userId,
						Float.parseFloat(stockBatch.get("batchPrice").toString()),
						dateFormat.format(new Date()),
						Float.parseFloat(stockBatch.get("tax").toString()),
						baseProductInfo.getProductStockOutId(),
						balanceMode,
						Integer.parseInt(stockBatch.get("supplierId").toString()));
				//入库
				dealStockExchangeIn(count,
						Integer.parseInt(mapOut.get("stockType").toString()), 
						Integer.parseInt(mapOut.get("stockArea").toString()), 
						Integer.parseInt(mapIn.get("stockType").toString()),
						Integer.parseInt(mapIn.get("stockArea").toString()), 
						baseProductInfo.getProductStockId(),
						baseProductInfo.getId(),
						stockBatch.get("stockBatchCode").toString(),
						Float.parseFloat(stockBatch.get("batchPrice").toString()),
						code,
						Float.parseFloat(stockBatch.get("tax").toString()),
						userId, balanceMode,
						Float.parseFloat(stockBatch.get("notaxPrice").toString()),
						Integer.parseInt(stockBatch.get("supplierId").toString()));
				
				// The full batch count is subtracted, not the moved count, so the result can go
				// negative: a request for 10 against batches of 4 and 8 gives 6, then -2, and the
				// loop ends.
				exchangeCount -= Integer.parseInt(stockBatch.get("batchCount").toString());
				if(exchangeCount <= 0) {
					break;
				}
			}
			
			//如果是假批次，构造一个批次信息
			if(stockBatchList.isEmpty()) {
				// Z followed by the current date as yyyyMMdd; the sequence suffix is added below.
				String stockBatchCode = "Z" + new SimpleDateFormat("yyyyMMdd").format(new Date());
				StockBatchBean newBatch = getStockBatch("code like '" + stockBatchCode 
						+ "%' and product_id=" + baseProductInfo.getId());
				// No Z code yet today for this product, so the sequence starts at 001.
				if(newBatch == null) {
					stockBatchCode += "001";
				} else {
					// The highest-id matching row gives the last code; its final three digits plus
					// one make the suffix, so one ending 007 yields 008.
					newBatch = getStockBatch("code like '" + stockBatchCode 
							+ "%' and product_id=" + baseProductInfo.getId()
							+ " order by id desc limit 1");
					String lastCode = newBatch.getCode();
					int number = Integer.parseInt(lastCode.substring(lastCode.length()-3)) + 1;
					stockBatchCode += String.format("%03d", number);
				}
				
				//获取实时成本
				FinanceProductBean fProduct = getFinanceProduct(baseProductInfo.getId());
				float notaxPrice = fProduct.getNotaxPrice();
				float batchPrice = fProduct.getPrice();
				
				// Defaults to 0.17 when the tax-exclusive price is zero, which also avoids
				// dividing by zero; otherwise tax is derived from the two prices, so 117 against
				// 100 gives 0.17.
				float tax = 0.17f; 
				if(notaxPrice != 0.0f) {
					tax = (batchPrice - notaxPrice) / notaxPrice;
				}
				
				// The built batch has no supplier and batch id -1, and the full remaining count is
				// passed as both demand and available count, so everything moves in one step.
				int supplierId = 0;
				
				//出库
				dealStockExchangeOut(code,
						-1,
						exchangeCount, 
						exchangeCount,
						Integer.parseInt(mapOut.get("stockType").toString()),
						Integer.parseInt(mapOut.get("stockArea").toString()),
						stockBatchCode,
						baseProductInfo.getId(),
						userId,
						batchPrice,
						dateFormat.format(new Date()),
						tax,
						baseProductInfo.getProductStockOutId(),
						balanceMode,
						supplierId);
				
				//入库
				dealStockExchangeIn(exchangeCount,
						Integer.parseInt(mapOut.get("stockType").toString()), 
						Integer.parseInt(mapOut.get("stockArea").toString()), 
						Integer.parseInt(mapIn.get("stockType").toString()),
						Integer.parseInt(mapIn.get("stockArea").toString()), 
						baseProductInfo.getProductStockId(),
						baseProductInfo.getId(),
						stockBatchCode,
						batchPrice,
						code,
						tax,
						userId, balanceMode,
						notaxPrice,
						supplierId);
			}
		}
	}

	/**
	 * 获取调拨仓库信息
	 * @param id
	 * @return
	 * @throws Exception 
	 */
	private Map<String, Object> getStockProduct(int id) throws Exception {
		// Values are stored as Integers and read back through toString; the map stays empty if no
		// row matches the id.
		Map<String, Object> map = new HashMap<String, Object>();
		StringBuilder sql = new StringBuilder();
		sql.append("select type,area from product_stock where id=").append(id);
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = super.getConn().prepareStatement(sql.toString());
			rs = ps.executeQuery();
			if(rs.next()) {
				map.put("stockType", rs.getInt("type"));
				map.put("stockArea", rs.getInt("area"));
			}
		} finally {
			// Closes the statement and result set even if the query throws.
			if(ps != null) ps.close();
			if(rs != null) rs.close();
		}
		return map;
	}
}
