/*
 * Picks the finance data handler for a stock card type: each branch builds a new service on the
 * caller's connection, and the handler then does the writes for that kind of stock movement. One
 * method covers purchase, return, location exchange, special sale, loss and gain cards; the other
 * covers sale, cancel and after-sales cards. Either returns null for a type it does not know, so
 * callers must check before use.
 */
package com.raldevex.components.factory;

import com.raldevex.components.service.BsBaseData;
import com.raldevex.components.service.BuyReturnBaseData;
import com.raldevex.components.service.BuyStockinBaseData;
import com.raldevex.components.service.ByBaseData;
import com.raldevex.components.service.FinanceBaseDataService;
import com.raldevex.components.service.FinanceSaleBaseDataService;
import com.raldevex.components.service.SaleOutInBaseData;
import com.raldevex.components.service.SpecialSaleBaseData;
import com.raldevex.components.service.StockExchangeBaseData;

import java.sql.Connection;

import mmb.finance.stat.FinanceStockCardBean;

//文件描述：财务成本基础数据业务Service工厂（工厂方法模式）
public class FinanceBaseDataServiceFactory {
	/**
	 * 
	 * 创建实例
	 * @param cardType 卡片类型
	 * @param con 数据库连接
	 * @return FinanceBaseDataService
	 */
	public static FinanceBaseDataService constructFinanceBaseDataService(Integer cardType, Connection con) {
		// Cards are tested in order and the first match wins; both the exchange-in and
		// exchange-out types share one handler.
		if (cardType == FinanceStockCardBean.CARDTYPE_BUYSTOCKIN) {
			
			//采购入库
			return new BuyStockinBaseData(con);
			
		} else if (cardType == FinanceStockCardBean.CARDTYPE_BUYRETURNTH) {
			
			//采购退货
			return new BuyReturnBaseData(con);
			
		} else if (cardType == FinanceStockCardBean.CARDTYPE_STOCKEXCHANGEIN || cardType == FinanceStockCardBean.CARDTYPE_STOCKEXCHANGEOUT) {
			
			//货位调整
			return new StockExchangeBaseData(con);
			
		} else if (cardType == FinanceStockCardBean.CARDTYPE_SPECIALSALE) {
			
			//特殊销售
			return new SpecialSaleBaseData(con);
			
		} else if (cardType == FinanceStockCardBean.CARDTYPE_LOSE) {
			
			//报损
			return new BsBaseData(con);
			
		} else if (cardType == FinanceStockCardBean.CARDTYPE_GET) {
			
			//盘盈
			return new ByBaseData(con);
			
		}
		// Reached for any type with no branch, sale types included, since those go through
		// constructFinanceSaleBaseDataService.
		return null;

	}
	
	/**
	 * 
	 * 创建实例
	 * @param cardType 卡片类型
	 * @param con 数据库连接
	 * @return FinanceSaleBaseDataService
	 */
	public static FinanceSaleBaseDataService constructFinanceSaleBaseDataService(Integer cardType, Connection con) {
		// Three sale-related types, order stock, cancelled order stock-in and after-sales cancel
		// stock-in, all map to the same handler.
		if (cardType == FinanceStockCardBean.CARDTYPE_ORDERSTOCK || cardType == FinanceStockCardBean.CARDTYPE_CANCELORDERSTOCKIN 
						|| cardType == FinanceStockCardBean.CARDTYPE_AFTERSALESCANCELSTOCKIN) {
			
			//销售出库
			return new SaleOutInBaseData(con);
			
		}
		// Null for every other type, including the purchase and loss types handled by the first
		// method.
		return null;
	}
}
