/*
 * Checks the special-sale outflow: which batches units leave from and in what order, how a
 * shortfall that no batch covers is booked, and how finance_product averages are rewritten after
 * an outflow.
 */
package com.raldevex.components;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mmb.finance.stat.FinanceStockCardBean;

import org.junit.Test;

public class SpecialSaleBaseDataTest extends FinanceTestBase {

	@Test
	public void qBatchesLeaveFirstThenTheOldest() throws Exception {
		int p = product("P1", 10, 8.5f, 5);
		batch("S20261105001", p, 11.3f, 0.13f, 2, 1, 3, "2026-11-05 01:00:00", 21);
		batch("J20261101001", p, 11.7f, 0.17f, 2, 1, 3, "2026-11-01 10:00:00", 22);
		// Q is expected to leave first. Of the rest, J (created 11-01) leaves before S (created
		// 11-05) even though S was inserted first, so the order follows creation time.
		batch("Q20261201001", p, 10f, 0f, 1, 1, 3, "2026-12-01 10:00:00", 0);

		// The 4 units are taken as 1 from Q, 2 from J and 1 from S.
		run(FinanceStockCardBean.CARDTYPE_SPECIALSALE, "TS001", 1, 3, item(p, 5, 4, 0));

		List<Map<String, Object>> cards = rows("select stock_batch_code,stock_in_count from finance_stock_card order by id");
		assertEquals(3, cards.size());
		assertEquals(Arrays.asList("Q20261201001", "J20261101001", "S20261105001"), Arrays.asList(
				cards.get(0).get("stock_batch_code"), cards.get(1).get("stock_batch_code"), cards.get(2).get("stock_batch_code")));
		// The card's stock_in_count holds the units taken from that batch.
		assertEquals(1, cards.get(2).get("stock_in_count"));
		assertEquals(1, value("select batch_count from stock_batch where code='S20261105001'"));
		// The emptied Q and J rows are deleted, leaving only S with 1.
		assertEquals(1, number("select count(*) from stock_batch"), 0);
	}

	@Test
	public void remainderNoBatchCoversLeavesAtAverageCost() throws Exception {
		int p = product("P1", 10, 8.5f, 1);
		batch("Q20261201001", p, 10f, 0f, 1, 1, 3, "2026-12-01 10:00:00", 0);

		// 3 units against the 1 in Q leaves 2 with no batch.
		run(FinanceStockCardBean.CARDTYPE_SPECIALSALE, "TS002", 1, 3, item(p, 5, 3, 0));

		Map<String, Object> log = rows("select * from stock_batch_log where batch_code=''").get(0);
		assertEquals(2, log.get("batch_count"));
		// The no-batch share is logged under an empty batch code at the finance price of 10. It is
		// carded at the no-tax average, 2 × 8.5 = 17, with supplier 0.
		assertEquals(10.0, (Double) log.get("batch_price"), 1e-6);
		Map<String, Object> card = rows("select * from finance_stock_card where stock_batch_code=''").get(0);
		assertEquals(2, card.get("stock_in_count"));
		assertEquals(17.0, (Double) card.get("stock_in_price_sum"), 1e-4);
		assertEquals(0, card.get("supplier_id"));
	}

	@Test
	public void batchOutflowWritesTheNewAveragesToFinanceProduct() throws Exception {
		int p = product("P1", 10, 8.5f, 5);
		// The sums are forced to 60 and 51 over a count of 5, so the averages after the outflow
		// differ from the stored 10 and 8.5.
		conn.createStatement().execute("update finance_product set price_sum=60,notax_price_sum=51");
		batch("J20261101001", p, 12f, 0.2f, 5, 1, 3, "2026-11-01 10:00:00", 21);

		run(FinanceStockCardBean.CARDTYPE_SPECIALSALE, "TS003", 1, 3, item(p, 5, 1, 0));

		// One unit leaves at the stored averages of 10 and 8.5, not the batch price of 12.
		// price_sum becomes 60 − 10 = 50 and the no-tax sum 51 − 8.5 = 42.5. Over the 4 left, that
		// gives 12.5 and 10.625, and price5 follows price.
		assertEquals(12.5, number("select price5 from product"), 1e-6);
		Map<String, Object> fp = rows("select * from finance_product").get(0);
		assertEquals(12.5, (Double) fp.get("price"), 1e-6);
		assertEquals(10.625, (Double) fp.get("notax_price"), 1e-6);
		assertEquals(50.0, (Double) fp.get("price_sum"), 1e-4);
	}
}
