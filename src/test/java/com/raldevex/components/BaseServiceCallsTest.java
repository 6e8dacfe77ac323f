/*
 * Exercises the shared BaseService operations: ledger writes, consignment-return numbering and
 * lookups, price lookups, monthly merging of sale records, list-based inserts and stock or order
 * lookups. Each test seeds rows with insert, product or batch, calls the service, then reads the
 * tables back with rows, value or number and compares. The service is rebuilt before every test on
 * the connection FinanceTestBase supplies.
 */
package com.raldevex.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import adultadmin.util.DateUtil;

import com.raldevex.components.bean.SellAgentBuyReturnBean;
import com.raldevex.components.bean.SellAgentBuyReturnProduct;
import com.raldevex.components.factory.FinanceBaseDataServiceFactory;
import com.raldevex.components.service.BaseService;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import mmb.finance.stat.FinanceProductBean;
import mmb.finance.stat.FinanceSellProductBean;
import mmb.finance.stat.FinanceStockCardBean;

import org.junit.Before;
import org.junit.Test;

/**
 * 调用方经工厂返回的任一服务使用的BaseService公共方法
 */
public class BaseServiceCallsTest extends FinanceTestBase {

	private BaseService service;

	/**
	 * The factory needs a card type; the result is cast to BaseService because these tests only
	 * call its shared methods.
	 */
	@Before
	public void service() {
		service = (BaseService) FinanceBaseDataServiceFactory.constructFinanceBaseDataService(FinanceStockCardBean.CARDTYPE_GET, conn);
	}

	@Test
	public void distributionLedgerWritesBothTables() throws Exception {
		// The four ints after the package number map by position: 2, 3 and 4 reach
		// stockout_status, balance_area and data_type, while the 1 before them is not checked.
		service.dealFinanceMailingBalance(5, "D001", 99.5, "2026-12-01 10:00:00", 1, "2026-12-02 10:00:00", 0, "PK1", 1, 2, 3, 4, "张三");

		Map<String, Object> mailing = rows("select * from mailing_balance").get(0);
		assertEquals(Arrays.asList(5, "D001", 99.5, "张三", 2, 3), Arrays.asList(mailing.get("order_id"), mailing.get("order_code"),
				mailing.get("price"), mailing.get("name"), mailing.get("stockout_status"), mailing.get("balance_area")));
		Map<String, Object> finance = rows("select * from finance_mailing_balance").get(0);
		assertEquals(Arrays.asList(5, 99.5, "PK1", 4), Arrays.asList(finance.get("order_id"), finance.get("order_price"),
				finance.get("packagenum"), finance.get("data_type")));
	}

	@Test
	public void consignmentReturnsAreNumberedWrittenAndReadBack() throws Exception {
		int p = insert("product", "code", "P1");
		String code = service.getNextSellAgentReturnCode("DT");
		// Codes are the prefix, today's yyyyMMdd and a four-digit sequence that starts at 0001
		// when no return exists yet.
		assertEquals("DT" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "0001", code);
		SellAgentBuyReturnBean sellReturn = new SellAgentBuyReturnBean();
		sellReturn.setId("R1");
		sellReturn.setCode(code);
		sellReturn.setOutSideCode("D001");
		sellReturn.setType(1);
		sellReturn.setOrderId(5);
		sellReturn.setAfterSaleOrderId(7);
		service.insertSellAgentBuyReturn(sellReturn);
		// After one insert the sequence moves to 0002, so the next code is the first with its last
		// digit changed to 2.
		assertEquals(code.substring(0, code.length() - 1) + "2", service.getNextSellAgentReturnCode("DT"));

		SellAgentBuyReturnProduct product = new SellAgentBuyReturnProduct();
		product.setId("L1");
		product.setSellAgentBuyreturnId("R1");
		product.setProductId(p);
		product.setCount(1);
		product.setMoney(3);
		product.setPrice(3);
		service.insertSellAgentBuyReturnProduct(product);
		// This overload derives money as count times price, 4 × 12.5 = 50.0, and looks up
		// product_code from the product row.
		service.insertSellAgentBuyReturnProduct("R1", 2, p, 4, "D001", 9, 8, "J001", 12.5);
		Map<String, Object> line = rows("select * from sell_agent_buy_return_product where id<>'L1'").get(0);
		assertEquals(Arrays.asList(50.0, "P1", 4, 9, 8, "J001"), Arrays.asList(line.get("money"), line.get("product_code"),
				line.get("count"), line.get("supplier_id"), line.get("product_line_id"), line.get("batch_code")));
		assertEquals(2, number("select count(*) from sell_agent_buy_return_product where sell_agent_buyreturn_id='R1'"), 0);

		SellAgentBuyReturnBean byCode = new SellAgentBuyReturnBean();
		byCode.setOutSideCode("D001");
		// The lookup also fills the bean passed in, so afterSaleOrderId 7 can be read from the
		// argument afterwards.
		assertEquals(code, service.getSellAgentBuyReturnByOrderCode(byCode).getCode());
		assertEquals(7, byCode.getAfterSaleOrderId());
		SellAgentBuyReturnBean byOrder = new SellAgentBuyReturnBean();
		byOrder.setAfterSaleOrderId(7);
		// Likewise fills orderId 5 into the argument.
		assertEquals("R1", service.getSellAgentBuyReturnBySellOrderId(byOrder).getId());
		assertEquals(5, byOrder.getOrderId());
	}

	@Test
	public void consignmentPricesComeFromTheSaleTimeAndTheStockin() throws Exception {
		insert("finance_sell", "code,data_type,create_datetime", "D001", 0, "2026-06-01 10:00:00");
		insert("supplier_purchase_price_catalogue", "product_id,price,start_time,end_time", 1, 5, "2026-01-01 00:00:00", "2026-07-01 00:00:00");
		insert("supplier_purchase_price_catalogue", "product_id,price,start_time,end_time", 1, 8, "2026-07-01 00:00:00", "2999-01-01 00:00:00");
		// The sale time of D001 falls inside the first catalogue window, so its price 5 is chosen;
		// that window ends exactly where the next begins.
		assertEquals(5.0, service.getProductPriceByOrderCode("D001", 1), 1e-9);
		// With no finance_sell row for D002, the test expects the open-ended catalogue price 8.
		assertEquals(8.0, service.getProductPriceByOrderCode("D002", 1), 1e-9);

		insert("sell_agent_buy_stockin", "id,code,outside_code", "S1", "DX1", "D001");
		insert("sell_agent_buy_stockin_product", "id,sell_agent_buy_stockin_id,product_id,price", "L1", "S1", 1, 6.5);
		assertEquals(6.5, service.getPriceFromStockinProduct(1, "D001"), 1e-9);
		// No stock-in line for product 2 gives 0, not an error.
		assertEquals(0.0, service.getPriceFromStockinProduct(2, "D001"), 1e-9);
	}

	@Test
	public void monthlyMergeOfSaleRecords() throws Exception {
		String first = DateUtil.getFirstDayOfMonth();
		// Five seconds later in the same month, so the second save merges into the first.
		String later = first.replace("00:00:00", "00:00:05");
		int id = service.saveOrUpdateFinanceSell(1, 5, "D001", 2f, 1, 1, 10f, first, "PK1", 0f, 0, "", 0, 1, 0, 0, 0, 3, 0);
		// Same order in the same month returns the existing id; price becomes 10 + 5 = 15 and
		// carriage 2 + 1 = 3.
		assertEquals(id, service.saveOrUpdateFinanceSell(1, 5, "D001", 1f, 1, 1, 5f, later, "PK1", 0f, 0, "", 0, 1, 0, 0, 0, 3, 0));
		Map<String, Object> sell = rows("select * from finance_sell where id=?", id).get(0);
		assertEquals(15.0, (Double) sell.get("price"), 1e-6);
		assertEquals(3.0, (Double) sell.get("carriage"), 1e-6);
		// Only the eleventh argument changes, from 0 to 2, and the save creates the next row
		// instead of merging.
		assertEquals(id + 1, service.saveOrUpdateFinanceSell(1, 5, "D001", 0f, 1, 1, 5f, later, "PK1", 0f, 2, "", 0, 1, 0, 0, 0, 3, 0));
		// Overwrites the merged total rather than adding to it.
		service.updateFinanceSellPrice(id, 42.5);
		assertEquals(42.5, number("select price from finance_sell where id=?", id), 1e-9);

		FinanceSellProductBean product = new FinanceSellProductBean();
		product.setFinanceSellId(id);
		product.setOrderId(5);
		product.setProductId(1);
		product.setBuyCount(2);
		product.setCreateDatetime(first);
		service.saveOrUpdateFinanceSellProduct(product);
		product.setBuyCount(3);
		product.setCreateDatetime(later);
		service.saveOrUpdateFinanceSellProduct(product);
		// The two saves merged: 2 + 3 = 5 in one row.
		assertEquals(5, value("select buy_count from finance_sell_product"));
		product.setDataType(4);
		service.saveOrUpdateFinanceSellProduct(product);
		// A different data type is not merged, leaving two rows.
		assertEquals(2, number("select count(*) from finance_sell_product"), 0);
	}

	@Test
	public void listFormsWriteTheRowsTheirPositionsName() throws Exception {
		// Each list position is one column in fixed order; the date and the 0.05 in the eleventh
		// slot are not asserted.
		service.addFinanceBuyPay(Arrays.<Object>asList("R001", 4, "CG001", 12.5, "2026-12-01 10:00:00", 3, 1, 2, 5, "TZ1", 0.05, 1, 1.5, 8, 0.13));
		Map<String, Object> pay = rows("select * from finance_buy_pay").get(0);
		assertEquals(Arrays.asList("R001", 4, "CG001", 12.5, 3, 1, 2, 5, "TZ1", 1, 1.5, 8), Arrays.asList(pay.get("bills_num_code"),
				pay.get("supplier_id"), pay.get("buy_order_code"), pay.get("money"), pay.get("type"), pay.get("apply_type"),
				pay.get("pay_mode"), pay.get("pay_source"), pay.get("adjust_code"), pay.get("balance_mode"), pay.get("carriage"),
				pay.get("product_line_id")));
		// Tax is checked with a tolerance, apart from the exact list.
		assertEquals(0.13, (Double) pay.get("tax"), 1e-6);

		service.addFinanceBuyProduct(Arrays.<Object>asList(7, 3, -2, "2026-12-01 10:00:00", 4, 11.3, "TH001", "CG001", "", 0.05, 1, 8, 0.13));
		Map<String, Object> product = rows("select * from finance_buy_product").get(0);
		assertEquals(Arrays.asList(7, 3, -2, 4, 11.3, "TH001", "CG001", 0.05, 1, 8), Arrays.asList(product.get("product_id"),
				product.get("type"), product.get("product_count"), product.get("supplier_id"), product.get("product_price"),
				product.get("bills_num_code"), product.get("buy_order_code"), product.get("tax_point"), product.get("balance_mode"),
				product.get("product_line_id")));
	}

	@Test
	public void lookUps() throws Exception {
		// Null, not an empty string, when the order has no after-sale row.
		assertNull(service.getAfterSaleCreateTime(5));
		insert("finance_sell", "order_id,data_type,create_datetime", 5, 2, "2026-12-01 10:00:00");
		insert("finance_sell", "order_id,data_type,create_datetime", 5, 2, "2026-12-02 10:00:00");
		insert("finance_sell", "order_id,data_type,create_datetime", 5, 0, "2026-12-03 10:00:00");
		// Only data_type 2 rows count and the latest of them wins; the newer data_type 0 row is
		// ignored.
		assertEquals("2026-12-02 10:00:00", service.getAfterSaleCreateTime(5));

		int p1 = product("P1", 10, 8.5f, 0);
		int p2 = product("P2", 5, 4, 0);
		List<FinanceProductBean> products = service.getFinanceProductList(new HashSet<Integer>(Arrays.asList(p1, p2)));
		assertEquals(2, products.size());
		for (FinanceProductBean bean : products) {
			assertEquals(bean.getProductId() == p1 ? 8.5f : 4f, bean.getNotaxPrice(), 1e-6);
		}

		batch("J1", p1, 10, 0, 2, 1, 3, "2026-12-01 10:00:00", 0);
		batch("J2", p1, 10, 0, 3, 2, 3, "2026-12-01 10:00:00", 0);
		batch("J3", p1, 10, 0, 4, 1, 4, "2026-12-01 10:00:00", 0);
		for (int type : new int[] {7, 8, 10, 11, 12}) {
			batch("J" + type, p1, 10, 0, 100, type, 3, "2026-12-01 10:00:00", 0);
		}
		// -1 means any area and any type, but types 7, 8, 10, 11 and 12 are left out: 2 + 3 + 4 =
		// 9; area 3 alone gives 2 + 3 = 5, type 1 alone 2 + 4 = 6.
		assertEquals(9, service.getCurrentStock(-1, -1, p1));
		assertEquals(5, service.getCurrentStock(3, -1, p1));
		assertEquals(6, service.getCurrentStock(-1, 1, p1));
		assertEquals(2, service.getCurrentStock(3, 1, p1));
		// Naming an excluded type explicitly still counts it: 100.
		assertEquals(100, service.getCurrentStock(3, 7, p1));
		assertEquals(0, service.getCurrentStock(-1, -1, p2));

		int orderId = insert("user_order", "code", "D001");
		assertEquals(orderId, service.getUserOrderIdByOrderCode("D001"));
		// An unknown after-sale code gives 0.
		assertEquals(0, service.getAfterSaleOrderIdByCode("SH001"));
	}
}
