/*
 * Checks stock transfers between two product_stock rows of one product. Batches move from the
 * source to a batch row in the target area or type, keeping code, creation time and supplier. Each
 * batch moved writes one exchange-out card and one exchange-in card. Also covers the X suffix on
 * check-to-back moves and the Z batches opened when the source has no batch.
 */
package com.raldevex.components;

import static org.junit.Assert.assertEquals;

import adultadmin.bean.stock.ProductStockBean;

import com.raldevex.components.bean.BaseProductInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import mmb.finance.stat.FinanceStockCardBean;

import org.junit.Test;

public class StockExchangeBaseDataTest extends FinanceTestBase {

	private void transfer(String code, int productId, int fromStockId, int toStockId, int count) throws Exception {
		// The target stock id goes in productStockId and the source in productStockOutId. Each
		// transfer runs as STOCKEXCHANGEOUT with stock type 1 and area 3.
		BaseProductInfo info = item(productId, toStockId, count, 0);
		info.setProductStockOutId(fromStockId);
		run(FinanceStockCardBean.CARDTYPE_STOCKEXCHANGEOUT, code, 1, 3, info);
	}

	@Test
	public void transferDrawsBatchesInIdOrderKeepingCreationTime() throws Exception {
		int p = product("P1", 10, 8.5f, 8);
		int from = insert("product_stock", "product_id,type,area", p, 1, 3);
		int to = insert("product_stock", "product_id,type,area", p, 1, 4);
		batch("S20261101001", p, 11.3f, 0.13f, 3, 1, 3, "2026-11-01 01:00:00", 21);
		// S is inserted first but was created later than J.
		batch("J20261001001", p, 11.7f, 0.17f, 5, 1, 3, "2026-10-01 10:00:00", 22);

		// The 5 units are S's 3, drawn first by its lower id, then 2 of J. Draw order here follows
		// id, not creation time.
		transfer("DB001", p, from, to, 5);

		List<Map<String, Object>> moved = rows("select * from stock_batch where stock_area=4 order by id");
		assertEquals(2, moved.size());
		assertEquals("S20261101001", moved.get(0).get("code"));
		assertEquals(3, moved.get(0).get("batch_count"));
		// The moved S copy keeps its original creation time.
		assertEquals("2026-11-01 01:00:00", value("select cast(create_datetime as char) from stock_batch where stock_area=4 and code='S20261101001'"));
		assertEquals(21, moved.get(0).get("supplier_id"));
		assertEquals(2, moved.get(1).get("batch_count"));
		// J keeps 3 in area 3.
		assertEquals(3, value("select batch_count from stock_batch where stock_area=3"));
		// One in card and one out card are written per batch moved.
		assertEquals(2, number("select count(*) from finance_stock_card where card_type=?", FinanceStockCardBean.CARDTYPE_STOCKEXCHANGEIN), 0);
		assertEquals(2, number("select count(*) from finance_stock_card where card_type=?", FinanceStockCardBean.CARDTYPE_STOCKEXCHANGEOUT), 0);
	}

	@Test
	public void checkToBackAppendsX() throws Exception {
		int p = product("P1", 10, 8.5f, 2);
		int from = insert("product_stock", "product_id,type,area", p, ProductStockBean.STOCKTYPE_CHECK, 3);
		int to = insert("product_stock", "product_id,type,area", p, ProductStockBean.STOCKTYPE_BACK, 3);
		batch("J20261001001", p, 11.7f, 0.17f, 2, ProductStockBean.STOCKTYPE_CHECK, 3, "2026-10-01 10:00:00", 22);

		transfer("DB002", p, from, to, 2);

		// Moving from a check stock to a back stock appends X to the batch code.
		assertEquals("J20261001001X", value("select code from stock_batch where stock_type=?", ProductStockBean.STOCKTYPE_BACK));
	}

	@Test
	public void sourceWithoutBatchMovesUnderZCodes() throws Exception {
		// The product has price 11.7, no-tax price 10 and no batches.
		int p = product("P1", 11.7f, 10, 0);
		int from = insert("product_stock", "product_id,type,area", p, 1, 3);
		int to = insert("product_stock", "product_id,type,area", p, 1, 4);

		transfer("DB003", p, from, to, 2);
		// The second transfer keeps the date prefix and takes the next sequence number, 002.
		transfer("DB004", p, from, to, 1);

		String z = "Z" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		List<Map<String, Object>> moved = rows("select * from stock_batch order by id");
		assertEquals(z + "001", moved.get(0).get("code"));
		assertEquals(2, moved.get(0).get("batch_count"));
		// 0.17 equals 11.7 / 10 − 1, computed from the product's two prices.
		assertEquals(0.17, (Double) moved.get(0).get("tax"), 1e-6);
		assertEquals(z + "002", moved.get(1).get("code"));
	}
}
