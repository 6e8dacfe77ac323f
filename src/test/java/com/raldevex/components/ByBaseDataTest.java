/*
 * Checks the stock-get card type, which books incoming goods under new Q batches priced at the
 * recomputed average. Also checks that each factory method returns null for a card type it does
 * not serve.
 */
package com.raldevex.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raldevex.components.factory.FinanceBaseDataServiceFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import mmb.finance.stat.FinanceStockCardBean;

import org.junit.Test;

public class ByBaseDataTest extends FinanceTestBase {

	@Test
	public void overflowCreatesQBatchesAtTheNewAverage() throws Exception {
		int p1 = product("P1", 10, 8.5f, 2);
		int p2 = product("P2", 5, 4, 0);
		// Before the call, P1 holds 2 at 10 in finance_product and one batch of 2.
		batch("J20261201001", p1, 10f, 0.13f, 2, 1, 3, "2026-12-01 10:00:00", 21);

		run(FinanceStockCardBean.CARDTYPE_GET, "BY001", 1, 3, item(p1, 5, 2, 13), item(p2, 5, 1, 6));

		// Q codes carry the current date, so the expected prefix is built at run time.
		String q = "Q" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		List<Map<String, Object>> batches = rows("select * from stock_batch where code like 'Q%' order by id");
		assertEquals(q + "001", batches.get(0).get("code"));
		// The blended average is (2 × 10 + 2 × 13) / 4 = 11.5, and the Q batch and finance_product
		// both use it rather than the incoming 13.
		assertEquals(11.5, (Double) batches.get(0).get("price"), 1e-6);
		assertEquals(2, batches.get(0).get("batch_count"));
		// Sequence numbers run on across products within one call, so P2's batch is 002.
		assertEquals(q + "002", batches.get(1).get("code"));
		assertEquals(p2, batches.get(1).get("product_id"));
		assertEquals(11.5, number("select price from finance_product where product_id=?", p1), 1e-6);
		assertEquals(FinanceStockCardBean.CARDTYPE_GET, value("select card_type from finance_stock_card where product_id=?", p2));
	}

	@Test
	public void factoryGivesNullForCardTypesItDoesNotServe() {
		assertNull(FinanceBaseDataServiceFactory.constructFinanceBaseDataService(FinanceStockCardBean.CARDTYPE_ORDERSTOCK, conn));
		assertNull(FinanceBaseDataServiceFactory.constructFinanceSaleBaseDataService(FinanceStockCardBean.CARDTYPE_BUYSTOCKIN, conn));
	}
}
