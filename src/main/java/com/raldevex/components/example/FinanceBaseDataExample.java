/*
 * Runs one finance service call in a single transaction on its own connection: arguments become
 * BaseProductInfo objects, the factory picks a sale or general service by card type, the work is
 * committed before the cards are queried back, and any exception rolls back and is rethrown before
 * the connection is released.
 */
package com.raldevex.components.example;

import adultadmin.util.DateUtil;
import adultadmin.util.db.DbOperation;

import com.raldevex.components.bean.BaseProductInfo;
import com.raldevex.components.factory.FinanceBaseDataServiceFactory;
import com.raldevex.components.service.FinanceBaseDataService;
import com.raldevex.components.service.FinanceSaleBaseDataService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import mmb.finance.stat.FinanceStockCardBean;

/**
 * 调用方示例：按卡片类型取服务，传入商品，提交，打印该单号写下的财务进销存卡片。
 * 参数：卡片类型常量名 单号 用户ID 仓库类型 库房 [订单号 结算方式] 商品...
 * 订单号与结算方式只用于CARDTYPE_ORDERSTOCK、CARDTYPE_CANCELORDERSTOCKIN、CARDTYPE_AFTERSALESCANCELSTOCKIN。
 * 商品：商品ID:货位ID:数量:价格[:无税价[:调出货位ID]]
 */
public class FinanceBaseDataExample {

	public static void main(String[] args) throws Exception {
		// Six is the minimum for the general types, five fixed values plus one product; sale types
		// take two more values before their products.
		if (args.length < 6) {
			System.err.println("用法：FinanceBaseDataExample 卡片类型 单号 用户ID 仓库类型 库房 [订单号 结算方式] 商品ID:货位ID:数量:价格[:无税价[:调出货位ID]]...");
			System.exit(2);
		}
		// The first argument must name a public static int field of FinanceStockCardBean, such as
		// CARDTYPE_ORDERSTOCK; any other name throws NoSuchFieldException.
		int cardType = FinanceStockCardBean.class.getField(args[0]).getInt(null);
		String code = args[1];
		int userId = Integer.parseInt(args[2]);
		int stockType = Integer.parseInt(args[3]);
		int stockArea = Integer.parseInt(args[4]);
		boolean isSale = cardType == FinanceStockCardBean.CARDTYPE_ORDERSTOCK
				|| cardType == FinanceStockCardBean.CARDTYPE_CANCELORDERSTOCKIN
				|| cardType == FinanceStockCardBean.CARDTYPE_AFTERSALESCANCELSTOCKIN;
		// Products start after the two extra sale arguments, at index 7, and otherwise at index 5.
		int first = isSale ? 7 : 5;
		// 销售出库的卡片记在订单号下
		String cardCode = cardType == FinanceStockCardBean.CARDTYPE_ORDERSTOCK ? args[5] : code;

		List<BaseProductInfo> list = new ArrayList<BaseProductInfo>();
		for (int i = first; i < args.length; i++) {
			// For 12:34:5:9.9 the product is 12 and the slot 34; 5 serves as both in and out
			// count, and 9.9 as in, out and plain price alike.
			String[] item = args[i].split(":");
			BaseProductInfo info = new BaseProductInfo();
			info.setId(Integer.valueOf(item[0]));
			info.setProductStockId(Integer.valueOf(item[1]));
			info.setInCount(Integer.valueOf(item[2]));
			info.setOutCount(Integer.valueOf(item[2]));
			info.setInPrice(Float.valueOf(item[3]));
			info.setOutPrice(Float.valueOf(item[3]));
			info.setPrice(Float.valueOf(item[3]));
			if (item.length > 4) {
				info.setNotaxPrice(Float.valueOf(item[4]));
			}
			if (item.length > 5) {
				info.setProductStockOutId(Integer.valueOf(item[5]));
			}
			list.add(info);
		}

		DbOperation dbOp = new DbOperation();
		try {
			// With autocommit off, the service's writes form one transaction, so the rollback
			// below can undo a partial run.
			dbOp.getConn().setAutoCommit(false);
			if (isSale) {
				FinanceSaleBaseDataService service = FinanceBaseDataServiceFactory
						.constructFinanceSaleBaseDataService(cardType, dbOp.getConn());
				if (cardType == FinanceStockCardBean.CARDTYPE_ORDERSTOCK) {
					service.acquireFinanceSaleBaseData(args[5], userId, "销售出库",
							DateUtil.getNow(), stockType, stockArea, list);
				} else {
					// Here code is the return's own code, args[5] the sale order code and args[6]
					// the settlement mode.
					service.acquireFinanceAfterSaleBaseData(code, args[5], userId, "售后入库",
							stockType, stockArea, Integer.parseInt(args[6]), list);
				}
			} else {
				FinanceBaseDataService service = FinanceBaseDataServiceFactory
						.constructFinanceBaseDataService(cardType, dbOp.getConn());
				if (service == null) {
					throw new IllegalArgumentException("工厂不提供该卡片类型的服务：" + args[0]);
				}
				service.acquireFinanceBaseData(list, code, userId, stockType, stockArea);
			}
			// After this commit, a failure while printing leaves the service's writes saved, and
			// the rollback below has none of them to undo.
			dbOp.getConn().commit();

			// 打印该单号下的财务进销存卡片
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = dbOp.getConn().prepareStatement(
						"select card_type,product_id,stock_batch_code,stock_in_count,stock_price,current_stock,all_stock from finance_stock_card where code=? order by id");
				ps.setString(1, cardCode);
				rs = ps.executeQuery();
				while (rs.next()) {
					System.out.println("card_type=" + rs.getInt("card_type") + " product_id=" + rs.getInt("product_id")
							+ " stock_batch_code=" + rs.getString("stock_batch_code") + " stock_in_count=" + rs.getInt("stock_in_count")
							+ " stock_price=" + rs.getFloat("stock_price") + " current_stock=" + rs.getInt("current_stock")
							+ " all_stock=" + rs.getInt("all_stock"));
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			}
		} catch (Exception e) {
			dbOp.getConn().rollback();
			throw e;
		} finally {
			dbOp.release();
		}
	}
}
