/*
 * Checks how purchase returns are booked through run with the BUYRETURNTH card type: the returned
 * quantity is taken from the batch named on the return, negative purchase-product and payment rows
 * are written, and the card type and finance type depend on whether the return is a discount
 * return. Supplier and balance mode come from the buy order when one exists and from the return's
 * product lines otherwise; a return larger than its batch throws and leaves the batch as it was.
 */
package com.raldevex.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Map;

import mmb.finance.stat.FinanceStockCardBean;

import org.junit.Test;

public class BuyReturnBaseDataTest extends FinanceTestBase {

	/**
	 * Links the order to a supplier through proxy_id and gives it tax point 0.05 and balance mode
	 * 1.
	 */
	private int buyOrder() throws Exception {
		int supplierId = insert("supplier_standard_info", "name,tax_point", "供应商", 0.17);
		return insert("buy_order", "code,proxy_id,tax_point,balance_mode", "CG001", supplierId, 0.05, 1);
	}

	@Test
	public void returnEmptyingTheBatchRemovesItAndBooksNegativeRecords() throws Exception {
		int p = product("P1", 10, 8.5f, 2);
		batch("J20261101001", p, 11.3f, 0.13f, 2, 1, 3, "2026-11-01 10:00:00", 21);
		insert("buy_return", "code,buy_order_id,batch_code", "TH001", buyOrder(), "J20261101001");

		run(FinanceStockCardBean.CARDTYPE_BUYRETURNTH, "TH001", 1, 3, item(p, 5, 2, 11.3f));

		assertEquals(0, number("select count(*) from stock_batch"), 0);
		Map<String, Object> fbp = rows("select * from finance_buy_product").get(0);
		assertEquals(Arrays.asList(-2, 3, "CG001"), Arrays.asList(fbp.get("product_count"), fbp.get("type"), fbp.get("buy_order_code")));
		Map<String, Object> pay = rows("select * from finance_buy_pay").get(0);
		// Two units at 11.3 booked as a refund: −2 × 11.3 = −22.6.
		assertEquals(-22.6, (Double) pay.get("money"), 1e-6);
		assertEquals(3, pay.get("type"));
		// The ordinary return is carded as a cancelled purchase stock-in, although run was given
		// BUYRETURNTH.
		assertEquals(FinanceStockCardBean.CARDTYPE_CANCELBUYSTOCKIN, value("select card_type from finance_stock_card"));
		// 库存归零时保留最后的均价
		assertEquals(10.0, number("select price from finance_product"), 1e-6);
		assertEquals(0, number("select count_sum from finance_product"), 0);
	}

	@Test
	public void discountReturnUsesItsCardTypeAndFinanceType15() throws Exception {
		int p = product("P1", 10, 8.5f, 5);
		batch("J20261101001", p, 11.3f, 0.13f, 5, 1, 3, "2026-11-01 10:00:00", 21);
		insert("buy_return", "code,buy_order_id,batch_code,return_type", "TH002", buyOrder(), "J20261101001", 1);

		run(FinanceStockCardBean.CARDTYPE_BUYRETURNTH, "TH002", 1, 3, item(p, 5, 2, 11.3f));

		// A discount return still takes the units: 5 − 2 = 3 remain.
		assertEquals(3, value("select batch_count from stock_batch"));
		assertEquals(FinanceStockCardBean.CARDTYPE_BUYRETURNTH, value("select card_type from finance_stock_card"));
		assertEquals(15, value("select type from finance_buy_product"));
		assertEquals(15, value("select type from finance_buy_pay"));
	}

	@Test
	public void returnWithoutBuyOrderTakesSupplierFromItsProducts() throws Exception {
		int p = product("P1", 10, 8.5f, 5);
		batch("J20261101001", p, 11.3f, 0.13f, 5, 1, 3, "2026-11-01 10:00:00", 21);
		int returnId = insert("buy_return", "code,batch_code", "TH003", "J20261101001");
		insert("buy_return_product", "buy_return_id,product_id,product_proxy_id", returnId, p, 9);

		run(FinanceStockCardBean.CARDTYPE_BUYRETURNTH, "TH003", 1, 3, item(p, 5, 1, 11.3f));

		Map<String, Object> pay = rows("select * from finance_buy_pay").get(0);
		// Without a buy order, balance mode is 2, the supplier is the line's product_proxy_id 9,
		// and the return code fills the order-code column.
		assertEquals(Arrays.asList(2, 9, "TH003"), Arrays.asList(pay.get("balance_mode"), pay.get("supplier_id"), pay.get("buy_order_code")));
		assertEquals(9, value("select supplier_id from finance_buy_product"));
	}

	@Test
	public void returnLargerThanItsBatchAborts() throws Exception {
		int p = product("P1", 10, 8.5f, 1);
		batch("J20261101001", p, 11.3f, 0.13f, 1, 1, 3, "2026-11-01 10:00:00", 21);
		insert("buy_return", "code,buy_order_id,batch_code", "TH004", buyOrder(), "J20261101001");
		try {
			run(FinanceStockCardBean.CARDTYPE_BUYRETURNTH, "TH004", 1, 3, item(p, 5, 2, 11.3f));
			fail();
		} catch (RuntimeException e) {
			assertEquals("批次数据异常，退货数量大于批次数量或者批次不存在", e.getMessage());
		}
		// The exception leaves the batch count at 1.
		assertEquals(1, value("select batch_count from stock_batch"));
	}

	@Test
	public void returnOnOrderWithoutTaxPointOrSupplierRowBooksZeros() throws Exception {
		int p = product("P1", 10, 8.5f, 5);
		batch("J20261101001", p, 11.3f, 0.13f, 5, 1, 3, "2026-11-01 10:00:00", 21);
		// Proxy 99 has no supplier row and the order has no tax point.
		int buyOrderId = insert("buy_order", "code,proxy_id,balance_mode", "CG002", 99, 1);
		insert("buy_return", "code,buy_order_id,batch_code", "TH005", buyOrderId, "J20261101001");

		run(FinanceStockCardBean.CARDTYPE_BUYRETURNTH, "TH005", 1, 3, item(p, 5, 1, 11.3f));

		Map<String, Object> pay = rows("select * from finance_buy_pay").get(0);
		// Missing data yields zeros rather than an error; balance mode still comes from the order.
		assertEquals(Arrays.asList(0.0, 0, 1), Arrays.asList(pay.get("tax_point"), pay.get("supplier_id"), pay.get("balance_mode")));
		assertEquals(-1, value("select product_count from finance_buy_product"));
	}
}
