/*
 * Covers the sale service (order stock-out) and the after-sale service (cancel and return
 * stock-in), both built by constructFinanceSaleBaseDataService. Helpers seed a user_order and its
 * split-history lines. sell() books the outflow and stockBack() books the return. The tests expect
 * the return's card type to follow whether the code exists in after_sale_order. The assertions pin
 * which batch each unit leaves from or returns to, the data_type of each finance_sell_product
 * line, and the batch counts left behind.
 */
package com.raldevex.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adultadmin.util.DateUtil;

import com.raldevex.components.bean.BaseProductInfo;
import com.raldevex.components.factory.FinanceBaseDataServiceFactory;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import mmb.finance.stat.FinanceStockCardBean;

import org.junit.Test;

public class SaleOutInBaseDataTest extends FinanceTestBase {

	private int order(String code) throws Exception {
		// The order price of 100 is what finance_sell.price is expected to copy. The other columns
		// are the same for every order.
		return insert("user_order", "code,price,carriage,buy_mode,pay_mode,deliver_type,packagenum", code, 100, 10, 1, 2, 3, "PK1");
	}

	private void line(int orderId, int productId, int count, float price, int isPresent) throws Exception {
		// dprice is always two below the line price.
		insert("user_order_product_split_history", "order_id,product_id,count,price,dprice,is_present",
				orderId, productId, count, price, price - 2, isPresent);
	}

	private void sell(String orderCode, BaseProductInfo... items) throws Exception {
		// Sales are booked with the remark "销售出库" at the current time, with stock type 1 and area
		// 3.
		FinanceBaseDataServiceFactory.constructFinanceSaleBaseDataService(FinanceStockCardBean.CARDTYPE_ORDERSTOCK, conn)
				.acquireFinanceSaleBaseData(orderCode, 1, "销售出库", DateUtil.getNow(), 1, 3, Arrays.asList(items));
	}

	private void stockBack(String code, String orderCode, BaseProductInfo... items) throws Exception {
		// Both order cancels and after-sale returns go through the CANCELORDERSTOCKIN entry of the
		// factory.
		FinanceBaseDataServiceFactory.constructFinanceSaleBaseDataService(FinanceStockCardBean.CARDTYPE_CANCELORDERSTOCKIN, conn)
				.acquireFinanceAfterSaleBaseData(code, orderCode, 1, "售后入库", 1, 3, 0, Arrays.asList(items));
	}

	@Test
	public void saleTakesQBatchFirstAndBooksPresentsWithoutBatch() throws Exception {
		int p1 = product("P1", 10, 8.5f, 10);
		int p2 = product("P2", 5, 4, 0);
		// J is the older batch (6 at 11.7, supplier 21) and Q the newer one (4 at 11.3, supplier
		// 22).
		batch("J20261101001", p1, 11.7f, 0.17f, 6, 1, 3, "2026-11-01 10:00:00", 21);
		batch("Q20261201001", p1, 11.3f, 0.13f, 4, 1, 3, "2026-12-01 10:00:00", 22);
		int orderId = order("D001");
		// P2's line is a present, with price 0 and is_present 1.
		line(orderId, p1, 5, 20, 0);
		line(orderId, p2, 2, 0, 1);

		// Selling 5 of P1 takes all 4 from the Q batch first, then 1 from J. J drops from 6 to 5
		// and the emptied Q row is removed.
		sell("D001", item(p1, 9, 5, 0), item(p2, 9, 2, 0));

		Map<String, Object> fs = rows("select * from finance_sell").get(0);
		assertEquals(0, fs.get("data_type"));
		assertEquals(orderId, fs.get("order_id"));
		assertEquals(100.0, (Double) fs.get("price"), 1e-6);
		assertEquals(3, fs.get("stock_area"));
		List<Map<String, Object>> sold = rows("select * from finance_sell_product order by id");
		assertEquals(3, sold.size());
		// The first sold row is the Q share: 4 units from supplier 22 at tax 0.13, priced at the
		// order line's 20.
		assertEquals(Arrays.asList(0, 4, 22, 20.0), Arrays.asList(sold.get(0).get("data_type"), sold.get(0).get("buy_count"),
				sold.get(0).get("supplier_id"), sold.get(0).get("price")));
		assertEquals(0.13, (Double) sold.get(0).get("tax"), 1e-6);
		assertEquals(Arrays.asList(0, 1, 21), Arrays.asList(sold.get(1).get("data_type"), sold.get(1).get("buy_count"),
				sold.get(1).get("supplier_id")));
		assertEquals(0.17, (Double) sold.get(1).get("tax"), 1e-6);
		// The present is booked as data_type 1 with no batch and supplier 0, yet it is still tied
		// to the same finance_sell head.
		assertEquals(Arrays.asList(1, 2, 0, p2), Arrays.asList(sold.get(2).get("data_type"), sold.get(2).get("buy_count"),
				sold.get(2).get("supplier_id"), sold.get(2).get("product_id")));
		assertEquals(fs.get("id"), sold.get(2).get("finance_sell_id"));

		List<Map<String, Object>> left = rows("select code,batch_count from stock_batch");
		assertEquals(1, left.size());
		assertEquals("J20261101001", left.get(0).get("code"));
		assertEquals(5, left.get(0).get("batch_count"));
		List<Map<String, Object>> cards = rows("select * from finance_stock_card where code='D001' order by id");
		assertEquals(3, cards.size());
		assertEquals("Q20261201001", cards.get(0).get("stock_batch_code"));
		// The present's card carries an empty batch code.
		assertEquals("", cards.get(2).get("stock_batch_code"));
		assertEquals(FinanceStockCardBean.CARDTYPE_ORDERSTOCK, cards.get(2).get("card_type"));
	}

	@Test
	public void consignmentSaleWritesSellAgentStockin() throws Exception {
		int p = product("P3", 10, 8.5f, 3);
		// Sell property type 4 and a purchase price of 6, valid across the whole date range, put
		// P3 on the consignment path.
		insert("product_sell_property", "product_id,type", p, 4);
		insert("supplier_purchase_price_catalogue", "product_id,price,start_time,end_time", p, 6, "2000-01-01 00:00:00", "2999-01-01 00:00:00");
		batch("J20261101001", p, 11.7f, 0.17f, 2, 1, 3, "2026-11-01 10:00:00", 21);
		batch("Q20261201001", p, 11.3f, 0.13f, 1, 1, 3, "2026-12-01 10:00:00", 22);
		int orderId = order("D002");
		line(orderId, p, 3, 20, 0);

		// The 3 units leave as 1 from Q and then 2 from J, which gives one consignment line per
		// batch.
		sell("D002", item(p, 9, 3, 0));

		Map<String, Object> head = rows("select * from sell_agent_buy_stockin where outside_code='D002'").get(0);
		// DX codes carry the current date.
		assertTrue(((String) head.get("code")).startsWith("DX" + new SimpleDateFormat("yyyyMMdd").format(new Date())));
		assertEquals(1, head.get("type"));
		assertEquals(orderId, head.get("order_id"));
		List<Map<String, Object>> lines = rows("select * from sell_agent_buy_stockin_product where sell_agent_buy_stockin_id=? order by count",
				head.get("id"));
		assertEquals(2, lines.size());
		// Lines are valued at the catalogue price of 6: 1 × 6 = 6 and 2 × 6 = 12, summed to 18 on
		// the head. Ordering by count puts the Q line first.
		assertEquals(6.0, (Double) lines.get(0).get("money"), 1e-6);
		assertEquals(12.0, (Double) lines.get(1).get("money"), 1e-6);
		assertEquals("P3", lines.get(0).get("product_code"));
		assertEquals(18.0, (Double) head.get("money"), 1e-6);
	}

	@Test
	public void cancelledOrderRestocksOriginalBatchOrNewXBatch() throws Exception {
		int p1 = product("P1", 10, 8.5f, 6);
		int p2 = product("P2", 5, 4, 0);
		batch("J20261101001", p1, 11.7f, 0.17f, 6, 1, 3, "2026-11-01 10:00:00", 21);
		int orderId = order("D003");
		// P1 has a normal line of 2 at 20 and a present of 1. P2 has 2 at 30 but no batch and zero
		// stock.
		line(orderId, p1, 2, 20, 0);
		line(orderId, p1, 1, 0, 1);
		line(orderId, p2, 2, 30, 0);
		// The sale takes all 3 of P1 from J (6 → 3). P2 leaves with no batch.
		sell("D003", item(p1, 9, 3, 0), item(p2, 9, 2, 0));

		// QX001 has no after_sale_order row, so the tests expect it to be booked as an order
		// cancel.
		stockBack("QX001", "D003", item(p1, 9, 3, 0), item(p2, 9, 2, 0));

		assertEquals(1, value("select data_type from finance_sell where id=(select max(id) from finance_sell)"));
		List<Map<String, Object>> back = rows("select * from finance_sell_product where buy_count<0 order by id");
		assertEquals(3, back.size());
		// The returned present is data_type 3, count -1, price 0.
		assertEquals(Arrays.asList(3, -1, 0.0), Arrays.asList(back.get(0).get("data_type"), back.get(0).get("buy_count"),
				back.get(0).get("price")));
		// The returned normal line is data_type 2, count -2 at 20, back to supplier 21. Its price5
		// of 10 comes from P1's product row.
		assertEquals(Arrays.asList(2, -2, 20.0, 21), Arrays.asList(back.get(1).get("data_type"), back.get(1).get("buy_count"),
				back.get(1).get("price"), back.get(1).get("supplier_id")));
		assertEquals(10.0, (Double) back.get(1).get("price5"), 1e-6);
		assertEquals(Arrays.asList(2, -2, p2), Arrays.asList(back.get(2).get("data_type"), back.get(2).get("buy_count"),
				back.get(2).get("product_id")));

		// J gets all 3 units back and returns to 6.
		assertEquals(6, value("select batch_count from stock_batch where code='J20261101001'"));
		// P2 had no batch to return to, so a new X batch is opened at P2's finance price of 5.
		String xCode = "X" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "001";
		Map<String, Object> x = rows("select * from stock_batch where product_id=?", p2).get(0);
		assertEquals(xCode, x.get("code"));
		assertEquals(2, x.get("batch_count"));
		assertEquals(5.0, (Double) x.get("price"), 1e-6);
		// One card is written per returned row, giving 3.
		assertEquals(3, number("select count(*) from finance_stock_card where code='QX001' and card_type=?",
				FinanceStockCardBean.CARDTYPE_CANCELORDERSTOCKIN), 0);
	}

	@Test
	public void afterSaleReturnsPartThenRepeatReturnIntoExistingBatch() throws Exception {
		int p = product("P1", 10, 8.5f, 10);
		batch("J20261101001", p, 11.7f, 0.17f, 10, 1, 3, "2026-11-01 10:00:00", 21);
		int orderId = order("D004");
		line(orderId, p, 3, 20, 0);
		// This after_sale_order row is the only setup difference from the cancel test. The
		// assertions expect after-sale data types and the after-sale card type.
		insert("after_sale_order", "after_sale_order_code", "SH001");
		// The sale takes 3 from J (10 → 7).
		sell("D004", item(p, 9, 3, 0));

		stockBack("SH001", "D004", item(p, 9, 2, 0));
		// The first partial return books data_type 4 with a count of -2.
		assertEquals(-2, number("select sum(buy_count) from finance_sell_product where data_type=4"), 0);
		stockBack("SH001", "D004", item(p, 9, 1, 0));
		// 该明细已全部退回，再退的一件由重复退货步骤记账
		stockBack("SH001", "D004", item(p, 9, 1, 0));

		// -2 - 1 - 1 = -4 after three returns, the last of which goes beyond what the line sold.
		assertEquals(-4, number("select sum(buy_count) from finance_sell_product where data_type=4"), 0);
		// One data_type 2 head is written per stockBack call.
		assertEquals(3, number("select count(*) from finance_sell where data_type=2"), 0);
		// 7 + 2 + 1 + 1 = 11. Every return goes back into J, including the repeat one.
		assertEquals(11, value("select batch_count from stock_batch where code='J20261101001'"));
		List<Map<String, Object>> logs = rows("select * from stock_batch_log where remark='售后入库'");
		assertEquals(3, logs.size());
		// The logs carry J's price of 11.7.
		assertEquals(11.7, (Double) logs.get(0).get("batch_price"), 1e-4);
		assertEquals(3, number("select count(*) from finance_stock_card where code='SH001' and card_type=?",
				FinanceStockCardBean.CARDTYPE_AFTERSALESCANCELSTOCKIN), 0);
	}
}
