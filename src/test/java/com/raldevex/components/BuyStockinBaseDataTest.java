/*
 * Drives the purchase stock-in path through the factory-built service and checks the tables it is
 * expected to write. Those are the stock batches named after the buy_stock code, the
 * finance_product averages and product.price5, the stock cards, the buy_order_product totals,
 * finance_buy_product and finance_buy_pay. The second case checks the fallbacks used when the
 * supplier has no row and the order has no contract.
 */
package com.raldevex.components;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import mmb.finance.stat.FinanceStockCardBean;

import org.junit.Test;

public class BuyStockinBaseDataTest extends FinanceTestBase {

	@Test
	public void stockinWritesBatchesAveragesCardsAndPurchaseRecords() throws Exception {
		// The supplier's 0.17, the order's 0.05 and the contract's 0.13 all differ, so the tax
		// assertions below show that the contract's rate is the one booked.
		int supplierId = insert("supplier_standard_info", "name,tax_point", "供应商", 0.17);
		int contractId = insert("supplier_contract_info", "tax", 0.13);
		int buyOrderId = insert("buy_order", "code,proxy_id,tax_point,balance_mode,contract_id", "CG001", supplierId, 0.05, 1, contractId);
		int buyStockId = insert("buy_stock", "code,buy_order_id,type", "J20261201001", buyOrderId, 1);
		insert("buy_stockin", "code,buy_stock_id,buy_order_id,supplier_id", "R20261201001", buyStockId, buyOrderId, supplierId);
		int p1 = product("P1", 0, 0, 0);
		int p2 = product("P2", 0, 0, 0);
		insert("buy_order_product", "buy_order_id,product_id", buyOrderId, p1);
		insert("buy_order_product", "buy_order_id,product_id", buyOrderId, p2);
		insert("product_line_catalog", "product_line_id,catalog_id", 7, 11);

		// The call uses stock type 1 and area 3. P1 brings in 10 at 11.3 and P2 brings in 3 at
		// 2.26, both tax-inclusive prices.
		run(FinanceStockCardBean.CARDTYPE_BUYSTOCKIN, "R20261201001", 1, 3, item(p1, 5, 10, 11.3f), item(p2, 5, 3, 2.26f));

		List<Map<String, Object>> batches = rows("select * from stock_batch order by product_id");
		assertEquals(2, batches.size());
		assertEquals("J20261201001", batches.get(0).get("code"));
		assertEquals(11.3, (Double) batches.get(0).get("price"), 1e-4);
		// 11.3 / (1 + 0.13) = 10.0, so the no-tax price is the item price with the contract tax
		// taken out.
		assertEquals(10.0, (Double) batches.get(0).get("notax_price"), 1e-4);
		assertEquals(10, batches.get(0).get("batch_count"));
		// For P2, 2.26 / 1.13 = 2.0.
		assertEquals(2.0, (Double) batches.get(1).get("notax_price"), 1e-4);
		assertEquals(0.13, (Double) batches.get(1).get("tax"), 1e-6);

		Map<String, Object> fp = rows("select * from finance_product where product_id=?", p1).get(0);
		assertEquals(11.3, (Double) fp.get("price"), 1e-4);
		assertEquals(10.0, (Double) fp.get("notax_price"), 1e-4);
		// finance_product started empty with count 0, so the sums become 11.3 × 10 = 113 and 10 ×
		// 10 = 100, and the averages equal the incoming prices.
		assertEquals(113.0, (Double) fp.get("price_sum"), 1e-3);
		assertEquals(100.0, (Double) fp.get("notax_price_sum"), 1e-3);
		assertEquals(10, fp.get("count_sum"));
		assertEquals(11.3, number("select price5 from product where id=?", p1), 1e-4);

		List<Map<String, Object>> cards = rows("select * from finance_stock_card order by product_id");
		assertEquals(2, cards.size());
		assertEquals(FinanceStockCardBean.CARDTYPE_BUYSTOCKIN, cards.get(0).get("card_type"));
		assertEquals(10, cards.get(0).get("stock_in_count"));
		// The card holds the no-tax value, 10 × 10.0 = 100, not the tax-inclusive 113.
		assertEquals(100.0, (Double) cards.get(0).get("stock_in_price_sum"), 1e-3);
		assertEquals(10, cards.get(0).get("current_stock"));

		assertEquals(113.0, number("select stockin_total_price from buy_order_product where product_id=?", p1), 1e-3);
		List<Map<String, Object>> buyProducts = rows("select * from finance_buy_product order by product_id");
		assertEquals(2, buyProducts.size());
		assertEquals(3, buyProducts.get(1).get("product_count"));
		assertEquals("CG001", buyProducts.get(1).get("buy_order_code"));
		assertEquals(0.13, (Double) buyProducts.get(1).get("tax"), 1e-6);
		Map<String, Object> pay = rows("select * from finance_buy_pay").get(0);
		// The pay amount is the whole receipt at tax-inclusive prices: 10 × 11.3 + 3 × 2.26 = 113
		// + 6.78 = 119.78.
		assertEquals(119.78, (Double) pay.get("money"), 1e-9);
		assertEquals(supplierId, pay.get("supplier_id"));
		assertEquals(7, pay.get("product_line_id"));
	}

	@Test
	public void stockinForSupplierWithoutRowOrContractBooksTaxZero() throws Exception {
		// Supplier 99 appears only as proxy_id. No supplier_standard_info row and no contract_id
		// exist for it.
		int buyOrderId = insert("buy_order", "code,proxy_id,tax_point,balance_mode", "CG002", 99, 0.05, 1);
		int buyStockId = insert("buy_stock", "code,buy_order_id,type", "J20261201002", buyOrderId, 1);
		insert("buy_stockin", "code,buy_stock_id,buy_order_id,supplier_id", "R20261201002", buyStockId, buyOrderId, 99);
		int p = product("P1", 0, 0, 0);
		insert("buy_order_product", "buy_order_id,product_id", buyOrderId, p);

		run(FinanceStockCardBean.CARDTYPE_BUYSTOCKIN, "R20261201002", 1, 3, item(p, 5, 2, 10));

		Map<String, Object> batch = rows("select * from stock_batch").get(0);
		// With no contract, the rate falls to 0 rather than to the order's 0.05, so the no-tax
		// price equals the price of 10.
		assertEquals(0.0, (Double) batch.get("tax"), 0);
		assertEquals(10.0, (Double) batch.get("notax_price"), 1e-6);
		// The pay row's supplier_id is expected to be 0, not the 99 on the stock-in.
		assertEquals(0, value("select supplier_id from finance_buy_pay"));
	}
}
