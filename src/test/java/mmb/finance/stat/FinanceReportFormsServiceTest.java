/*
 * Checks FinanceReportFormsService's generic bean access against real tables. On finance_product
 * it covers insert, fetch by where-clause, update, paged lists and counts. It also covers the
 * product-line lookup on finance_buy_pay inserts. Finally it checks that a service built on the
 * caller's DbOperation works inside the caller's transaction without closing the connection.
 */
package mmb.finance.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldevex.components.FinanceTestBase;

import java.util.List;

import org.junit.Test;

public class FinanceReportFormsServiceTest extends FinanceTestBase {

	private FinanceProductBean financeProduct(int productId, float price) {
		FinanceProductBean bean = new FinanceProductBean();
		bean.setProductId(productId);
		bean.setPrice(price);
		// The no-tax price is half the price and countSum is the product id, so each row can be
		// told apart in the assertions.
		bean.setNotaxPrice(price / 2);
		bean.setCountSum(productId);
		return bean;
	}

	@Test
	public void roundTripOnFinanceProduct() throws Exception {
		FinanceReportFormsService service = new FinanceReportFormsService();
		for (int i = 1; i <= 3; i++) {
			assertTrue(service.addFinanceProductBean(financeProduct(i, i * 10)));
		}
		FinanceProductBean got = service.getFinanceProductBean("product_id=2");
		assertEquals(20f, got.getPrice(), 1e-6);
		assertEquals(10f, got.getNotaxPrice(), 1e-6);
		assertEquals(2, got.getCountSum());
		assertTrue(got.getId() > 0);
		// A where-clause that matches nothing yields null.
		assertNull(service.getFinanceProductBean("product_id=9"));

		assertTrue(service.updateFinanceProductBean("price=25", "product_id=2"));
		// The arguments are where, offset 1, count 2 and order. By price desc the rows are 3 (30),
		// 2 (25) and 1 (10), so skipping one leaves 2 then 1.
		List<?> page = service.getFinanceProductList(null, 1, 2, "price desc");
		assertEquals(2, page.size());
		assertEquals(2, ((FinanceProductBean) page.get(0)).getProductId());
		assertEquals(25f, ((FinanceProductBean) page.get(0)).getPrice(), 1e-6);
		assertEquals(1, ((FinanceProductBean) page.get(1)).getProductId());
		// An empty where with count -1 returns all 3 rows.
		assertEquals(3, service.getFinanceProductList("", 0, -1, null).size());
		// Rows 2 (25) and 3 (30) match.
		assertEquals(2, service.getFinanceProductCount("price>=20"));
	}

	@Test
	public void buyPayTakesTheBuyOrderProductLine() throws Exception {
		int productId = insert("product", "code,parent_id1,parent_id2", "P1", 0, 55);
		insert("product_line_catalog", "product_line_id,catalog_id", 8, 55);
		int buyOrderId = insert("buy_order", "code,proxy_id", "CG001", 4);
		insert("buy_order_product", "buy_order_id,product_id", buyOrderId, productId);
		FinanceReportFormsService service = new FinanceReportFormsService();
		FinanceBuyPayBean pay = new FinanceBuyPayBean();
		pay.setBillsNumCode("R001");
		pay.setBuyOrderCode("CG001");
		pay.setSupplierId(4);
		pay.setMoney(12.5);
		pay.setCreateDatetime("2026-12-17 10:00:00");
		// The line is found through the buy order named by the bean's code and that order's
		// products.
		assertTrue(service.addFinanceBuyPayBean(pay));
		pay.setBuyOrderCode("TH001");
		assertTrue(service.addFinanceBuyPayBean(pay));

		List<?> pays = service.getFinanceBuyPayBeanList("bills_num_code='R001'", 0, -1, "id");
		assertEquals(8, ((FinanceBuyPayBean) pays.get(0)).getProductLineId());
		assertEquals(12.5, ((FinanceBuyPayBean) pays.get(0)).getMoney(), 1e-9);
		assertEquals(0, ((FinanceBuyPayBean) pays.get(1)).getProductLineId());
	}

	@Test
	public void callerConnectionStaysInItsTransaction() throws Exception {
		conn.setAutoCommit(false);
		// The service is built on the test's own dbOp, so its statements join the open
		// transaction.
		FinanceReportFormsService service = new FinanceReportFormsService(0, dbOp);
		FinanceSellBean sell = new FinanceSellBean();
		sell.setCode("D001");
		sell.setDataType(2);
		sell.setCreateDatetime("2026-12-17 10:00:00");
		assertTrue(service.addFinanceSellBean(sell));
		assertEquals("D001", service.getFinanceSellBean("data_type=2").getCode());
		assertTrue(!conn.isClosed());
		// The rollback removes the insert, which shows the service did not commit it.
		conn.rollback();
		assertNull(service.getFinanceSellBean("data_type=2"));
		// Autocommit is switched back on before @After releases the connection.
		conn.setAutoCommit(true);
	}
}
