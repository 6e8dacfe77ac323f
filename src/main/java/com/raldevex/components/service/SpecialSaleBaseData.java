/*
 * Records a special-sale stock-out for each product in the list, using the balance mode that
 * getSaleType returns for it (0 when none is found). Each product's stock batches are consumed
 * Q-coded ones first, then oldest first: a batch that is fully used is deleted, and a partly used
 * one is reduced. Every consumed batch gets a batch log, a recomputed moving weighted-average cost
 * and an out-stock card. When the product has no batches, or the batches run out first, the rest
 * is written once, with no batch code and at the current average cost.
 */
package com.raldevex.components.service;

import adultadmin.util.Arith;

import com.raldevex.components.bean.BaseProductInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mmb.finance.stat.FinanceProductBean;
import mmb.finance.stat.FinanceStockCardBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 特殊销售基础数据
 */
public class SpecialSaleBaseData extends BaseService implements FinanceBaseDataService {

	/**
	 * Shared by all instances; each call logs its arguments before any database work.
	 */
	private static Log log = LogFactory.getLog("debug.Log");

	public SpecialSaleBaseData(Connection conn) {
		super.setConn(conn);
	}

	@Override
	public void acquireFinanceBaseData(List<BaseProductInfo> baseProductInfoList,
			String code, int userId, int stockType, int stockArea) throws Exception {
		StringBuilder logs = new StringBuilder();
		logs.append("特殊销售：{");
		logs.append("code=").append(code).append(",");
		logs.append("userId=").append(userId).append(",");
		logs.append("stockType=").append(stockType).append(",");
		logs.append("stockArea=").append(stockArea).append(",");
		logs.append("productInfoList=").append(baseProductInfoList).append("}");
		log.info(logs);
		
		// The set removes duplicate product ids, so getSaleType receives each id once.
		Set<Integer> productIdList = new HashSet<Integer>();
		for (BaseProductInfo productInfo : baseProductInfoList) {
			productIdList.add(productInfo.getId());
		}
		Map<Integer, Integer> saleTypeMap = this.getSaleType(productIdList);		//获取返款类型
		for (BaseProductInfo productInfo : baseProductInfoList) {
			// A product missing from the map falls back to balance mode 0.
			Integer balanceMode = saleTypeMap.get(productInfo.getId());
			dealSpecialSaleOutStockBatch(productInfo.getId(), stockArea, stockType,
				FinanceStockCardBean.CARDTYPE_SPECIALSALE, productInfo.getOutCount(),
				code, userId, "特殊出库", (balanceMode == null ? 0 : balanceMode), 
				dateFormat.format(new Date()), productInfo.getProductStockId());
		}
	}

	/**
	 * 特殊销售出库
	 * @param productId
	 * @param stockArea
	 * @param stockType
	 * @param type
	 * @param outCount
	 * @param code
	 * @param userId
	 * @param remark
	 * @param balanceMode
	 * @param createDatetime
	 * @param productStockId
	 * @throws Exception 
	 */
	private void dealSpecialSaleOutStockBatch(
			Integer productId, int stockArea, int stockType, int type,
			Integer outCount, String code, int userId, String remark,
			int balanceMode, String createDatetime,
			Integer productStockId) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("select *, left(code,1) as codeType,supplier_id from stock_batch");
			sql.append(" where product_id=").append(productId)
				.append(" and stock_type=").append(stockType);
			sql.append(" and stock_area=").append(stockArea);
			// MySQL FIELD returns 1 for codeType Q and 0 otherwise, so the descending sort puts Q
			// batches first, then orders by oldest create_datetime.
			sql.append(" order by FIELD(codeType,'Q') Desc, create_datetime asc");
			ps = super.getConn().prepareStatement(sql.toString());
			rs = ps.executeQuery();

			int batchCount = 0;
			String batchCode = null;
			float tax = 0f;
			int supplierId = 0;
			// Counts the batch rows visited; it stays 0 when the product has no batch at this type
			// and area.
			int i = 0;
			while(rs.next()) {
				i++;
				int stockOutCount = 0;
				// batch_count is the quantity still held by this batch and is compared against the
				// demand that remains.
				batchCount = rs.getInt("batch_count");

				//更新批次库存数量
				if(outCount >= batchCount) {
					// Example: demand 10 against batches of 4 then 8 deletes the first batch (6
					// left), then calls updateStockBatch with 6 for the second batch and ends the
					// demand at 0.
					stockOutCount = batchCount;
					outCount = outCount - batchCount;
					deleteStockBatch(rs.getInt("id"));
				} else {
					stockOutCount = outCount;
					outCount = 0;
					updateStockBatch(stockOutCount, rs.getInt("id"));
				}

				batchCode = rs.getString("code");
				tax = rs.getFloat("tax");
				supplierId = rs.getInt("supplier_id");
				//新增批次日志
				insertStockBatchLog(batchCode, productId, stockArea, 
					rs.getFloat("price"), stockOutCount, code, userId, remark,
					stockType, supplierId, tax, createDatetime);
	
				//获取移动加权平均应出库的数据(加权平均后的成本，含税和未税，未税加权平均后的成本）
				FinanceProductBean fProduct = getFinanceProduct(productId);
				// The count is passed as a negative number because stock is leaving.
				Float averagePrice = calAveragePrice(
						productId, -stockOutCount, fProduct.getPrice());
				Float notaxaveragePrice = calNoTaxAveragePrice(
						productId, -stockOutCount, fProduct.getNotaxPrice());
	
				//更新或新增加权平均加成本记录
				if(averagePrice != 0) {
					//更新库存成本
					updateProductPrice(productId, averagePrice);
					//更新实时加权平均成本价格
					updateFinanceProductPrice(productId, 
							notaxaveragePrice, averagePrice);
				} else {
					//更新库存成本
					updateFinanceProductTotalPrice(productId, 0f, 0f);
				}
	
				//新增出库卡片
				addFinanceStockCard(stockType, stockArea,
						productStockId, code,
						type, createDatetime, stockOutCount, notaxaveragePrice,
						Arith.div(fProduct.getPrice(), (1 + tax)), tax,
						productId, batchCode, balanceMode, supplierId);
	
				// Once the demand is met, the loop stops and later batches stay untouched.
				if(outCount == 0) break;
			}

			//如果是假批次或批次库存不足，序列化一个批次出库
			if(i == 0 || outCount > 0) {
				// Reached when no batch row exists (outCount is still the full request) or the
				// batches ran out first (outCount is the shortfall).
				FinanceProductBean fProduct = getFinanceProduct(productId);
				//新增批次日志(没有批次号，加权平均成本)
				insertStockBatchLog("", productId, stockArea, 
					fProduct.getPrice(), outCount, code, userId, 
					remark, stockType, 0, 0f, createDatetime);

				//获取移动加权平均应出库的数据(加权平均后的成本，含税和未税，未税加权平均后的成本）
				Float averagePrice = calAveragePrice(
						productId, -outCount, fProduct.getPrice());
				// The remaining quantity is costed at the current average, with no batch price,
				// tax or supplier.
				Float noTaxAveragePrice = calNoTaxAveragePrice(
						productId, -outCount, fProduct.getNotaxPrice());

				//更新或新增加权平均加成本记录
				if(averagePrice != 0) {
					//更新库存成本
					updateProductPrice(productId, averagePrice);
					//更新实时加权平均成本价格
					updateFinanceProductPrice(productId, 
							noTaxAveragePrice, averagePrice);
				} else {
					//更新库存成本
					updateFinanceProductTotalPrice(productId, 0f, 0f);
				}

				//新增出库卡片
				addFinanceStockCard(stockType, stockArea,
						productStockId, code,
						type, createDatetime, outCount,
						noTaxAveragePrice,
						fProduct.getNotaxPrice(),
						0f,
						productId, "", balanceMode, 0);
			}
		} finally {
			// Closes the result set before its statement.
			if(rs != null) rs.close();
			if(ps != null) ps.close();
		}
	}

}
