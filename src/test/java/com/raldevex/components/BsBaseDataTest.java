/*
 * Checks how a write-off under the LOSE card type is booked through the base class's run helper:
 * batches are consumed in id order and deleted when emptied, one stock card is written per batch,
 * the product's average cost is updated, consigned products also get a consignment stock-in, and a
 * product without a batch is carded at the caller's price.
 */
package com.raldevex.components;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import mmb.finance.stat.FinanceStockCardBean;

import org.junit.Test;

public class BsBaseDataTest extends FinanceTestBase {

	@Test
	public void writeOffTakesBatchesInIdOrderAndRemovesAnExactBatch() throws Exception {
		int p = product("P1", 10, 8.5f, 5);
		batch("J20261201001", p, 11.3f, 0.13f, 2, 1, 3, "2026-12-01 10:00:00", 21);
		batch("J20261101001", p, 11.7f, 0.17f, 3, 1, 3, "2026-11-01 10:00:00", 22);

		// Both batches hold stock, but the one inserted first is drawn first even though it is
		// dated later.
		run(FinanceStockCardBean.CARDTYPE_LOSE, "BS001", 1, 3, item(p, 5, 2, 7));
		assertEquals("J20261101001", value("select code from stock_batch"));
		// 12.0 equals (10 × 5 − 2 × 7) / 3 = 36 / 3.
		assertEquals(12.0, number("select price5 from product"), 1e-6);
		run(FinanceStockCardBean.CARDTYPE_LOSE, "BS002", 1, 3, item(p, 5, 3, 7));

		assertEquals(0, number("select count(*) from stock_batch"), 0);
		// An emptied batch leaves no log row with a zero count.
		assertEquals(0, number("select count(*) from stock_batch_log where batch_count=0"), 0);
		List<Map<String, Object>> cards = rows("select * from finance_stock_card order by id");
		assertEquals(2, cards.size());
		assertEquals("J20261201001", cards.get(0).get("stock_batch_code"));
		// The second write-off drew 3 from one batch, so it produced one card with the full count.
		assertEquals(3, cards.get(1).get("stock_in_count"));
		// 库存归零时保留最后的均价
		assertEquals(12.0, number("select price from finance_product"), 1e-6);
		assertEquals(0, number("select count_sum from finance_product"), 0);
	}

	@Test
	public void consignmentWriteOffWritesSellAgentStockin() throws Exception {
		int p = product("P1", 10, 8.5f, 2);
		// Type 4 here is what sends the write-off down the consignment path in this test.
		insert("product_sell_property", "product_id,type", p, 4);
		insert("supplier_purchase_price_catalogue", "product_id,price,start_time,end_time", p, 6, "2000-01-01 00:00:00", "2999-01-01 00:00:00");
		batch("J20261201001", p, 11.3f, 0.13f, 2, 1, 3, "2026-12-01 10:00:00", 21);

		run(FinanceStockCardBean.CARDTYPE_LOSE, "BS003", 1, 3, item(p, 5, 2, 10));

		Map<String, Object> head = rows("select * from sell_agent_buy_stockin where outside_code='BS003'").get(0);
		assertEquals(2, head.get("type"));
		assertEquals(-1, head.get("order_id"));
		// Money is 2 × the catalogue price 6, not the caller's 10 or the batch's 11.3.
		assertEquals(12.0, (Double) head.get("money"), 1e-6);
		Map<String, Object> line = rows("select * from sell_agent_buy_stockin_product where sell_agent_buy_stockin_id=?", head.get("id")).get(0);
		assertEquals(2, line.get("count"));
		// Supplier and batch code come from the batch consumed.
		assertEquals(21, line.get("supplier_id"));
		assertEquals("J20261201001", line.get("batch_code"));
	}

	@Test
	public void productWithoutBatchIsCardedAtTheCallersPriceWithTheLastPurchase() throws Exception {
		int p = product("P1", 10, 8.5f, 0);
		int contractId = insert("supplier_contract_info", "tax", 0.13);
		int buyOrderId = insert("buy_order", "code,contract_id", "CG001", contractId);
		int stockinId = insert("buy_stockin", "code,buy_order_id,supplier_id,create_datetime", "R001", buyOrderId, 31, "2026-12-01 10:00:00");
		insert("buy_stockin_product", "buy_stockin_id,product_id", stockinId, p);

		// No batch exists, so the card takes the caller's price 8 for one unit and the supplier
		// and contract tax of the last purchase stock-in.
		run(FinanceStockCardBean.CARDTYPE_LOSE, "BS004", 1, 3, item(p, 5, 1, 8));

		Map<String, Object> card = rows("select * from finance_stock_card").get(0);
		assertEquals(8.0, (Double) card.get("stock_in_price_sum"), 1e-6);
		assertEquals(31, card.get("supplier_id"));
		assertEquals(0.13, (Double) card.get("tax"), 1e-6);
		assertEquals("", card.get("stock_batch_code"));
		assertEquals(0, number("select count(*) from stock_batch_log"), 0);
	}
}
