/*
 * Records finance cost data when an order ships or comes back. The sale path creates one finance
 * sell record for the order, splits each product's shipped units over the order's lines and makes
 * one stock-batch call per slice. The return path picks an after-sale or cancel card type from the
 * return code and feeds each product's units to the inbound batch call in slices. Both read the
 * order's lines once per call into a product list and a gift list shared by every entry, so
 * entries with the same product id draw on the same lines.
 */
package com.raldevex.components.service;

import adultadmin.bean.UserOrderProductSplitHistoryBean;
import adultadmin.util.DateUtil;

import com.raldevex.components.bean.BaseProductInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mmb.finance.stat.FinanceStockCardBean;
import mmb.finance.stat.FinanceProductBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 销售出库、取消订单入库、售后入库 财务成本基础数据
 */
public class SaleOutInBaseData extends BaseService implements FinanceSaleBaseDataService {

	private static Log log = LogFactory.getLog("debug.Log");

	/**
	 * Every query goes through this connection, so the work joins whatever transaction the caller
	 * runs on it.
	 */
	public SaleOutInBaseData(Connection conn) {
		super.setConn(conn);
	}

	@Override
	public void acquireFinanceSaleBaseData(String code, int userId,
			String remark, String createDatetime, int stockType,
			int stockArea, List<BaseProductInfo> baseProductInfoList)
			throws Exception {
		StringBuilder logs = new StringBuilder();
		logs.append("销售出库：{");
		logs.append("code=").append(code).append(",");
		logs.append("userId=").append(userId).append(",");
		logs.append("remark=").append(remark).append(",");
		logs.append("createDatetime=").append(createDatetime).append(",");
		logs.append("stockType=").append(stockType).append(",");
		logs.append("stockArea=").append(stockArea).append(",");
		logs.append("productInfoList=").append(baseProductInfoList).append("}");
		log.info(logs);

		int orderId = getUserOrderIdByOrderCode(code);
		// 财务出库单
		int financeSellId = addOrderFinanceSell(orderId, code, createDatetime, 0, stockArea, 0);

		List<UserOrderProductSplitHistoryBean> productList = new ArrayList<UserOrderProductSplitHistoryBean>();
		List<UserOrderProductSplitHistoryBean> presentList = new ArrayList<UserOrderProductSplitHistoryBean>();
		getOrderProductList(orderId, productList, presentList);

		// A set, so each product id is looked up once even when several entries share it.
		Set<Integer> productIdList = new HashSet<Integer>();
		for (BaseProductInfo productInfo : baseProductInfoList) {
			productIdList.add(productInfo.getId());
		}
		Map<Integer, String> productLineMap = getProductLineId(productIdList);
		Map<Integer, Integer> saleTypeMap = getSaleType(productIdList);

		for (BaseProductInfo productInfo : baseProductInfoList) {
			int productId = productInfo.getId();
			// 一级毛利,一二三级目录
			int[] productLine = parseProductLine(productLineMap.get(productId));
			Integer balanceMode = saleTypeMap.get(productId);
			// 当前成本（含税，无税）
			FinanceProductBean fProduct = getFinanceProduct(productId);

			// 先普通商品（isPresent 0），再赠品（isPresent 1），每次按明细的数量、售价、折后价出库
			int outCount = productInfo.getOutCount();
			// With outCount 5, product lines of 3 and 4 and one gift line of 2, the first line
			// gives 3, the second gives 2 and keeps 2, and the gift line is not touched. Units
			// beyond what both lists hold end the loop with outCount above 0 and get no further
			// call.
			for (int isPresent = 0; isPresent <= 1 && outCount > 0; isPresent++) {
				for (UserOrderProductSplitHistoryBean p : isPresent == 0 ? productList : presentList) {
					// Lines of other products, and lines already used up by an earlier entry for
					// the same product, are passed over.
					if (p.getProductId() != productId || p.getCount() <= 0) {
						continue;
					}
					int count = Math.min(p.getCount(), outCount);
					dealSaleOutStockBatch(productId, stockArea, stockType,
							FinanceStockCardBean.CARDTYPE_ORDERSTOCK, count, orderId,
							code, userId, remark, balanceMode == null ? 0 : balanceMode,
							createDatetime, productInfo.getProductStockId(),
							productLine[0], financeSellId, isPresent, p.getPrice(),
							fProduct.getPrice(), p.getDprice(), fProduct.getNotaxPrice(),
							productLine[1], productLine[2], productLine[3]);
					// Lowering the shared line keeps a later entry for the same product from
					// shipping against it again.
					p.setCount(p.getCount() - count);
					outCount -= count;
					if (outCount == 0) {
						break;
					}
				}
			}
		}
	}

	@Override
	public void acquireFinanceAfterSaleBaseData(String code, String saleCode,
			int userId, String remark, int stockType, int stockArea,
			int balanceMode, List<BaseProductInfo> baseProductInfoList)
			throws Exception {
		StringBuilder logs = new StringBuilder();
		logs.append("售后入库：{");
		logs.append("code=").append(code).append(",");
		logs.append("saleCode=").append(saleCode).append(",");
		logs.append("userId=").append(userId).append(",");
		logs.append("remark=").append(remark).append(",");
		logs.append("stockType=").append(stockType).append(",");
		logs.append("stockArea=").append(stockArea).append(",");
		logs.append("balanceMode=").append(balanceMode).append(",");
		logs.append("productInfoList=").append(baseProductInfoList).append("}");
		log.info(logs);

		// 有售后单的为售后入库，否则为取消订单入库
		boolean isAfterSale = getAfterSaleOrderIdByCode(code) > 0;
		int cardType = isAfterSale ? FinanceStockCardBean.CARDTYPE_AFTERSALESCANCELSTOCKIN
				: FinanceStockCardBean.CARDTYPE_CANCELORDERSTOCKIN;

		int orderId = getUserOrderIdByOrderCode(saleCode);
		// stockArea is passed as both the area and the back area; the data type is 2 for
		// after-sale and 1 for cancel.
		int financeSellId = addOrderFinanceSell(orderId, saleCode, DateUtil.getNow(),
				isAfterSale ? 2 : 1, stockArea, stockArea);

		// 整单共用一组明细，入库时逐步扣减
		List<UserOrderProductSplitHistoryBean> productList = new ArrayList<UserOrderProductSplitHistoryBean>();
		List<UserOrderProductSplitHistoryBean> presentList = new ArrayList<UserOrderProductSplitHistoryBean>();
		getOrderProductList(orderId, productList, presentList);

		Set<Integer> productIdList = new HashSet<Integer>();
		for (BaseProductInfo productInfo : baseProductInfoList) {
			productIdList.add(productInfo.getId());
		}
		Map<Integer, String> productLineMap = getProductLineId(productIdList);

		for (BaseProductInfo productInfo : baseProductInfoList) {
			int productLineId = parseProductLine(productLineMap.get(productInfo.getId()))[0];
			// 售后入库整件数一次入库；取消订单按原出库逐条明细入库，先赠品再普通商品，明细数量先取出（入库时会移除明细）
			List<Integer> counts = new ArrayList<Integer>();
			if (isAfterSale) {
				counts.add(productInfo.getInCount());
			} else {
				// With a gift line of 1 and product lines of 2 and 3 for the product, counts
				// becomes 1, 2, 3; the sale path takes product lines first instead.
				for (List<UserOrderProductSplitHistoryBean> lines : Arrays.asList(presentList, productList)) {
					for (UserOrderProductSplitHistoryBean p : lines) {
						if (p.getProductId() == productInfo.getId()) {
							counts.add(p.getCount());
						}
					}
				}
			}
			int inCount = productInfo.getInCount();
			// Each slice is passed whole and inCount is checked only before a call: with inCount 4
			// and counts 1, 2, 3, all three calls run and inCount ends at -2. After-sale always
			// makes exactly one call, even when inCount is 0.
			for (int i = 0; i < counts.size() && (isAfterSale || inCount > 0); i++) {
				dealAfterSaleInStockBatch(productInfo.getId(), productLineId, stockArea,
						stockArea, stockType, cardType, counts.get(i), orderId,
						saleCode, code, userId, remark, balanceMode, DateUtil.getNow(),
						productInfo.getProductStockId(), financeSellId, productList,
						presentList);
				inCount -= counts.get(i);
			}
		}
	}

	/**
	 * 按订单头信息添加财务出库单
	 * @return 财务出库单ID
	 */
	private int addOrderFinanceSell(int orderId, String orderCode, String createDatetime,
			int dataType, int stockArea, int backStockArea) throws SQLException {
		Map<String, Object> order = getUserOrder(orderId);
		// The casts rely on getUserOrder storing Integer, Float and String values under these
		// keys, for its defaults and for values read alike; a different boxed type there fails
		// here with ClassCastException.
		return addFinanceSell((Integer) order.get("deliverType"), orderId, orderCode,
				(Float) order.get("carriage"), (Integer) order.get("buyMode"),
				(Integer) order.get("payMode"), (Float) order.get("price"),
				createDatetime, (String) order.get("packagenum"), 0f, dataType, "",
				0, 0, 0, 0, 0, stockArea, backStockArea);
	}

	/**
	 * 订单头信息，订单不存在时为0或空
	 */
	private Map<String, Object> getUserOrder(int orderId) throws SQLException {
		// Defaults are put first so every key exists when no row is found; a NULL packagenum
		// column later becomes null.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("deliverType", 0);
		map.put("carriage", 0f);
		map.put("buyMode", 0);
		map.put("payMode", 0);
		map.put("price", 0f);
		map.put("packagenum", "");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = getConn().prepareStatement(
					"select deliver_type,carriage,buy_mode,pay_mode,price,packagenum from user_order where id=?");
			ps.setInt(1, orderId);
			rs = ps.executeQuery();
			if (rs.next()) {
				map.put("deliverType", rs.getInt("deliver_type"));
				map.put("carriage", rs.getFloat("carriage"));
				map.put("buyMode", rs.getInt("buy_mode"));
				map.put("payMode", rs.getInt("pay_mode"));
				map.put("price", rs.getFloat("price"));
				map.put("packagenum", rs.getString("packagenum"));
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		return map;
	}

	/**
	 * 订单商品明细，普通商品与赠品分开
	 */
	private void getOrderProductList(int orderId,
			List<UserOrderProductSplitHistoryBean> productList,
			List<UserOrderProductSplitHistoryBean> presentList) throws SQLException {
		// Ascending id order fixes which line the allocation loops consume first.
		StringBuilder sql = new StringBuilder();
		sql.append("select product_id,count,price,price5,dprice,notax_price,product_parent_id1,");
		sql.append("product_parent_id2,product_parent_id3,is_present");
		sql.append(" from user_order_product_split_history where order_id=? order by id");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = getConn().prepareStatement(sql.toString());
			ps.setInt(1, orderId);
			rs = ps.executeQuery();
			while (rs.next()) {
				UserOrderProductSplitHistoryBean p = new UserOrderProductSplitHistoryBean();
				p.setProductId(rs.getInt("product_id"));
				p.setCount(rs.getInt("count"));
				p.setPrice(rs.getFloat("price"));
				p.setPrice5(rs.getFloat("price5"));
				p.setDprice(rs.getFloat("dprice"));
				p.setNotaxPrice(rs.getDouble("notax_price"));
				p.setProductParentId1(rs.getInt("product_parent_id1"));
				p.setProductParentId2(rs.getInt("product_parent_id2"));
				p.setProductParentId3(rs.getInt("product_parent_id3"));
				// Only an is_present of exactly 1 counts as a gift; 0, other values and NULL (read
				// as 0) go to the product list.
				if (rs.getInt("is_present") == 1) {
					presentList.add(p);
				} else {
					productList.add(p);
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * "productLineId,parentId1,parentId2,parentId3"，检索不到时全为0
	 */
	private int[] parseProductLine(String value) {
		int[] productLine = new int[4];
		if (value != null) {
			// Fewer than four parts leave the rest 0, so 5,10 gives 5, 10, 0, 0; more than four
			// parts throw ArrayIndexOutOfBoundsException, and non-numbers throw
			// NumberFormatException.
			String[] parts = value.split(",");
			for (int i = 0; i < parts.length; i++) {
				productLine[i] = Integer.parseInt(parts[i]);
			}
		}
		return productLine;
	}
}
