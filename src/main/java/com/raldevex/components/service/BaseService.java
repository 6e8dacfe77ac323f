/*
 * Records the stock and finance effects of purchase stock-in, purchase returns, sale stock-out,
 * warehouse transfers, loss and overflow adjustments and after-sale restocks, writing every row
 * through the single JDBC Connection held in conn. Stock movements follow one order: change
 * stock_batch, log the change in stock_batch_log, recompute moving averages with calAveragePrice
 * and calNoTaxAveragePrice, store them in product and finance_product, then append a
 * finance_stock_card row whose stock figures are read back from stock_batch. Sale and loss paths
 * also add finance_sell_product or sell_agent_buy_stockin rows. setConn must run first, and
 * nothing here commits or closes the connection.
 */
package com.raldevex.components.service;

import adultadmin.bean.UserOrderProductSplitHistoryBean;
import adultadmin.bean.stock.ProductStockBean;
import adultadmin.bean.stock.StockBatchBean;
import adultadmin.bean.stock.StockBatchLogBean;
import adultadmin.util.Arith;
import adultadmin.util.DateUtil;

import com.raldevex.components.bean.SellAgentBuyReturnBean;
import com.raldevex.components.bean.SellAgentBuyReturnProduct;
import com.raldevex.components.bean.SellAgentBuyStockin;
import com.raldevex.util.UuidUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mmb.finance.stat.FinanceProductBean;
import mmb.finance.stat.FinanceSellProductBean;
import mmb.finance.stat.FinanceStockCardBean;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Abstract so that subclasses reuse it: every method works through the shared conn, so a subclass
 * or caller supplies the connection with setConn and inherits all the stock and finance writers
 * below.
 */
public abstract class BaseService {
	/**
	 * Pattern for the timestamps that dealBs, dealBy and getStockBatchCreateDateTime produce when
	 * no caller time is passed; one instance is kept for the object's lifetime.
	 */
	protected final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Connection used by every query. It stays null until setConn is called, so any method run
	 * before that fails with a NullPointerException at prepareStatement. It is never committed,
	 * rolled back or closed here, so the caller owns its transaction and lifetime.
	 */
	private Connection conn = null;

	/**
	 * 添加财务采购付款记录
	 * 
	 * @param code
	 * @param money
	 * @param createDatetime
	 * @param buyOrderCode
	 * @param supplierId
	 * @param taxPoint
	 * @param balanceMode
	 * @param type
	 * @param tax
	 * @param payMode
	 * @param paySource
	 * @param adjustCode
	 * @param carriage
	 * @param productLineId
	 * @param applyType
	 * 
	 * @throws Exception
	 */
	public void addFinanceBuyPay(String code, Double money,
			String createDatetime, String buyOrderCode, int supplierId,
			Float taxPoint, int balanceMode, int type, Float tax, int payMode,
			int paySource, String adjustCode, Float carriage,
			int productLineId, int applyType) throws Exception {
		// Writes one finance_buy_pay row from the arguments as given, with no lookup or check. The
		// boxed money, taxPoint, carriage and tax are unboxed by the setters, so a null in any of
		// them throws a NullPointerException before the insert runs.
		StringBuilder sql = new StringBuilder();
		sql.append("insert into finance_buy_pay(bills_num_code,supplier_id,buy_order_code,money,create_datetime,");
		sql.append("type,apply_type,pay_mode,pay_source,adjust_code,");
		sql.append("tax_point,balance_mode,carriage,product_line_id,tax)");
		sql.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, code);
			ps.setInt(2, supplierId);
			ps.setString(3, buyOrderCode);
			ps.setDouble(4, money);
			ps.setString(5, createDatetime);
			ps.setInt(6, type);
			ps.setInt(7, applyType);
			ps.setInt(8, payMode);
			ps.setInt(9, paySource);
			ps.setString(10, adjustCode);
			// taxPoint and carriage are Float but are bound with setDouble, so each is widened
			// from float and keeps float precision; for example 0.13f is bound as
			// 0.12999999523162842.
			ps.setDouble(11, taxPoint);
			ps.setInt(12, balanceMode);
			ps.setDouble(13, carriage);
			ps.setInt(14, productLineId);
			ps.setFloat(15, tax);
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 添加财务出库单表记录
	 * 
	 * @param deliverType
	 *            快递公司
	 * @param orderId
	 * @param orderCode
	 * @param carriage
	 * @param buyMode
	 * @param payMode
	 * @param price
	 * @param createDatetime
	 * @param packageNum
	 * @param charge
	 * @param dataType
	 * @param adjustCode
	 * @param orderTypeId
	 * @param count
	 * @param adds1
	 * @param adds2
	 * @param adds3
	 * @param stockArea
	 * @param backStockArea
	 * @return 生成的记录ID
	 * @throws SQLException
	 */
	public int addFinanceSell(int deliverType, int orderId, String orderCode,
			Float carriage, int buyMode, int payMode, Float price,
			String createDatetime, String packageNum, Float charge,
			int dataType, String adjustCode, int orderTypeId, int count,
			int adds1, int adds2, int adds3, int stockArea, int backStockArea)
			throws SQLException {
		// Inserts one finance_sell row and returns the key the driver reports for it, or 0 when no
		// generated key comes back. The SQL column order differs from the parameter order, with
		// order_id first and deliver_type eighth, so the setters follow the SQL and not the
		// signature.
		PreparedStatement ps = null;
		ResultSet rs = null;
		int id = 0;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("insert into finance_sell(");
			sql.append("order_id,code,price,carriage,charge,buy_mode,pay_mode,");
			sql.append("deliver_type,create_datetime,packagenum,adjust_code,data_type,");
			sql.append("addr_sub1,addr_sub2,addr_sub3,count,order_type_id,stock_area,back_stock_area) ");
			sql.append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// RETURN_GENERATED_KEYS asks the driver to keep the new id so that getGeneratedKeys
			// below can read it; saveOrUpdateFinanceSell hands this id back to its own callers.
			ps = conn.prepareStatement(sql.toString(),
					Statement.RETURN_GENERATED_KEYS);
			ps.setInt(1, orderId);
			ps.setString(2, orderCode);
			// price, carriage and charge are unboxed here, so a null for any of them throws before
			// the insert.
			ps.setFloat(3, price);
			ps.setFloat(4, carriage);
			ps.setFloat(5, charge);
			ps.setInt(6, buyMode);
			ps.setInt(7, payMode);
			ps.setInt(8, deliverType);
			ps.setString(9, createDatetime);
			ps.setString(10, packageNum);
			ps.setString(11, adjustCode);
			ps.setInt(12, dataType);
			ps.setInt(13, adds1);
			ps.setInt(14, adds2);
			ps.setInt(15, adds3);
			ps.setInt(16, count);
			ps.setInt(17, orderTypeId);
			ps.setInt(18, stockArea);
			ps.setInt(19, backStockArea);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			// Only the first generated key is read, which fits the single-row insert.
			if (rs.next()) {
				id = rs.getInt(1);
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
		return id;
	}

	/**
	 * 添加财务出库单表记录或叠加已存在记录<br>
	 * 判断标准:月+订单ID+dataType是否存在
	 * 
	 * @param deliverType
	 *            快递公司
	 * @param orderId
	 * @param orderCode
	 * @param carriage
	 * @param buyMode
	 * @param payMode
	 * @param price
	 * @param createDatetime
	 * @param packageNum
	 * @param charge
	 * @param dataType
	 * @param adjustCode
	 * @param orderTypeId
	 * @param count
	 * @param adds1
	 * @param adds2
	 * @param adds3
	 * @param stockArea
	 * @param backStockArea
	 * @throws SQLException
	 */
	@Deprecated
	public int saveOrUpdateFinanceSell(int deliverType, int orderId,
			String orderCode, Float carriage, int buyMode, int payMode,
			Float price, String createDatetime, String packageNum,
			Float charge, int dataType, String adjustCode, int orderTypeId,
			int count, int adds1, int adds2, int adds3, int stockArea,
			int backStockArea) throws SQLException {
		// Merges into an existing finance_sell row for the same order and dataType created since
		// the start of the current month, or inserts a new one; in both cases the returned id is
		// the row that now carries the amounts.
		PreparedStatement ps = null;
		ResultSet rs = null;
		int id = 0;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT t.id FROM finance_sell t");
			sql.append(" WHERE t.order_id=? and t.data_type=?");
			sql.append(" and t.create_datetime>=?");
			ps = conn.prepareStatement(sql.toString());
			ps.setInt(1, orderId);
			ps.setInt(2, dataType);
			// The lower bound is DateUtil.getFirstDayOfMonth(), compared with create_datetime;
			// there is no upper bound, so a row dated later in the month also matches. If several
			// rows match, only the first one returned is updated.
			ps.setString(3, DateUtil.getFirstDayOfMonth());
			rs = ps.executeQuery();
			if (rs.next()) {
				id = rs.getInt("id");
				// The finder's result set and statement are closed before ps is reassigned, so the
				// update gets its own statement; the finally block closes them again, which JDBC
				// treats as having no effect on an already closed object.
				rs.close();
				ps.close();
				sql = new StringBuilder();
				// Only price and carriage are added to the found row; every other argument of this
				// call, including count, charge and packageNum, is dropped on the merge path.
				// Example: a row with price 50 and carriage 8 merged with price 30 and carriage 0
				// ends at 80 and 8.
				sql.append("update finance_sell set price=price+?,carriage=carriage+? where id=?");
				ps = conn.prepareStatement(sql.toString());
				ps.setFloat(1, price);
				ps.setFloat(2, carriage);
				ps.setInt(3, id);
				ps.executeUpdate();
			} else {
				// No row this month: the full insert runs and its generated id is returned.
				id = addFinanceSell(deliverType, orderId, orderCode, carriage,
						buyMode, payMode, price, createDatetime, packageNum,
						charge, dataType, adjustCode, orderTypeId, count,
						adds1, adds2, adds3, stockArea, backStockArea);
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
		return id;
	}

	/**
	 * 更新财务出库单金额
	 * 
	 * @param financeSellId
	 * @param money
	 * @throws SQLException
	 */
	public void updateFinanceSellPrice(int financeSellId, double money)
			throws SQLException {
		// Overwrites price outright rather than adding to it, unlike the merge in
		// saveOrUpdateFinanceSell; an id that matches no row updates nothing and raises no error.
		PreparedStatement ps = null;
		try {
			ps = conn
					.prepareStatement("update finance_sell set price=? where id=?");
			ps.setDouble(1, money);
			ps.setInt(2, financeSellId);
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 添加出库单商品表信息
	 * 
	 * @param fspList
	 * @throws SQLException
	 */
	public void addFinanceSellProduct(List<FinanceSellProductBean> fspList)
			throws SQLException {
		// Inserts every bean of fspList as one JDBC batch on a single prepared statement; an empty
		// list runs an empty batch and writes nothing. Every sale, return and after-sale path in
		// this class calls it with a one-element list from Arrays.asList.
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("insert into finance_sell_product(finance_sell_id,order_id,adjust_code,");
			sql.append("product_id,buy_count,price,dprice,price5,product_line,");
			sql.append("parent_id1,parent_id2,parent_id3,create_datetime,");
			sql.append("data_type,balance_mode,supplier_id,notax_price,tax) ");
			sql.append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			ps = conn.prepareStatement(sql.toString());
			// The setters must stay aligned with the 18 columns listed above; notax_price and tax
			// are bound from the bean's doubles while the prices are bound as floats.
			for (FinanceSellProductBean sell : fspList) {
				ps.setInt(1, sell.getFinanceSellId());
				ps.setInt(2, sell.getOrderId());
				ps.setString(3, sell.getAdjustCode());
				ps.setInt(4, sell.getProductId());
				ps.setInt(5, sell.getBuyCount());
				ps.setFloat(6, sell.getPrice());
				ps.setFloat(7, sell.getDprice());
				ps.setFloat(8, sell.getPrice5());
				ps.setInt(9, sell.getProductLine());
				ps.setInt(10, sell.getParentId1());
				ps.setInt(11, sell.getParentId2());
				ps.setInt(12, sell.getParentId3());
				ps.setString(13, sell.getCreateDatetime());
				ps.setInt(14, sell.getDataType());
				ps.setInt(15, sell.getBalanceMode());
				ps.setInt(16, sell.getSupplierId());
				ps.setDouble(17, sell.getNotaxPrice());
				ps.setDouble(18, sell.getTax());
				ps.addBatch();
			}
			// All rows are sent together; a failure surfaces as an SQLException from executeBatch
			// and propagates to the caller.
			ps.executeBatch();
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * 添加出库单商品表信息或叠加已存在记录<br>
	 * 判断标准:月+商品ID+订单ID+dataType是否存在
	 * 
	 * @param sell
	 * @throws SQLException
	 */
	@Deprecated
	public void saveOrUpdateFinanceSellProduct(FinanceSellProductBean sell)
			throws SQLException {
		// Adds the bean's buy_count onto an earlier finance_sell_product row of the same product,
		// order and data type from this month, or inserts the bean as a new row.
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT t.id FROM finance_sell_product t");
			sql.append(" WHERE t.product_id=? and t.order_id=? and t.data_type=?");
			// The window runs from the first day of the month up to, but excluding, the bean's own
			// createDatetime, so a row stamped with the identical time is not found and a second
			// row is inserted instead.
			sql.append(" and t.create_datetime>=? and t.create_datetime<?");
			ps = conn.prepareStatement(sql.toString());
			ps.setInt(1, sell.getProductId());
			ps.setInt(2, sell.getOrderId());
			ps.setInt(3, sell.getDataType());
			ps.setString(4, DateUtil.getFirstDayOfMonth()); // 当月
			ps.setString(5, sell.getCreateDatetime());// 本次记录时间
			rs = ps.executeQuery();
			if (rs.next()) {
				int id = rs.getInt("id");
				rs.close();
				ps.close();
				sql = new StringBuilder();
				// Only buy_count grows on the merge path; the new bean's prices, supplier and tax
				// are discarded. Example: an existing count of 2 merged with a bean count of 3
				// becomes 5.
				sql.append("update finance_sell_product set buy_count=buy_count+? where id=?");
				ps = conn.prepareStatement(sql.toString());
				ps.setInt(1, sell.getBuyCount());
				ps.setInt(2, id);
				ps.executeUpdate();
			} else {
				// Arrays.asList wraps the single bean so the batch insert can be reused.
				addFinanceSellProduct(Arrays.asList(sell));
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 处理商品采购入库，退货，退款
	 * 
	 * @param productId
	 * @param code
	 * @param buyOrderCode
	 * @param createDate
	 * @param inCount
	 * @param inPrice
	 * @param tax
	 * @param balanceMode
	 * @param supplierId
	 * @param taxPoint
	 * @param type
	 * @throws Exception
	 */
	public void dealFinanceBuyProduct(int productId, String code,
			String buyOrderCode, String createDate, int inCount, Float inPrice,
			Float tax, int balanceMode, int supplierId, Float taxPoint, int type)
			throws Exception {
		// 获取商品的一级毛利
		int productLineId = getProductLineIdByProductId(productId);

		// Passes an empty adjustCode; productLineId is 0 when neither the first nor the second
		// level catalog of the product has a finance_product_line_catalog entry.
		addFinanceBuyProduct(productId, code, buyOrderCode, createDate,
				inCount, inPrice, tax, balanceMode, supplierId, taxPoint, type,
				productLineId, "");
	}

	/**
	 * 获取商品所属的商品采购一级毛利
	 * 
	 * @param productId
	 * @return 商品采购一级毛利
	 */
	public int getProductLineIdByProductId(int productId) throws Exception {
		// Returns 0 when no row matches. The join accepts either parent_id1 or parent_id2 as the
		// catalog, and when both match, the first row the database returns is used, since the
		// query has no ordering.
		int productLineId = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql
					.append("SELECT fplc.product_line_id productLineId FROM product p JOIN finance_product_line_catalog fplc ");
			sql
					.append("ON (p.parent_id1 = fplc.catalog_id or p.parent_id2 = fplc.catalog_id) WHERE p.id=?");
			ps = conn.prepareStatement(sql.toString());
			ps.setInt(1, productId);
			rs = ps.executeQuery();
			if (rs.next()) {
				productLineId = rs.getInt("productLineId");
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
		return productLineId;
	}

	/**
	 * 通过采购单ID获取商品的采购一级毛利
	 * 
	 * @param buyOrderId
	 * @param productId
	 * @return
	 * @throws Exception
	 */
	public int getProductLineIdByBuyOrder(String buyOrderId, int productId)
			throws Exception {
		// Looks the line up through product_line_catalog, not finance_product_line_catalog as
		// getProductLineIdByProductId does, and only for a product that appears on the given buy
		// order; 0 is returned when nothing matches.
		PreparedStatement ps = null;
		ResultSet rs = null;
		int productLineId = 0;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT plc.product_line_id productLineId");
			sql.append(" from buy_order_product bop");
			sql.append(" JOIN product p on bop.product_id=p.id");
			sql
					.append(" JOIN product_line_catalog plc on (plc.catalog_id=p.parent_id1 or plc.catalog_id=p.parent_id2)");
			sql.append(" where bop.product_id=? and bop.buy_order_id=? LIMIT 1");

			ps = conn.prepareStatement(sql.toString());
			ps.setInt(1, productId);
			// buyOrderId arrives as text and is parsed here, so a non-numeric value throws
			// NumberFormatException before the query runs.
			ps.setInt(2, Integer.valueOf(buyOrderId));
			rs = ps.executeQuery();
			if (rs.next()) {
				productLineId = rs.getInt("productLineId");
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		return productLineId;
	}

	/**
	 * 通过退货单编号获取商品的采购一级毛利
	 * 
	 * @param buyReturnCode
	 * @return
	 * @throws Exception
	 */
	public int getProductLineIdByBuyReturn(String buyReturnCode)
			throws Exception {
		// Takes the line of whichever product of the return the database yields first, since LIMIT
		// 1 has no ordering, so for a return with several products the result follows one of them
		// only.
		PreparedStatement ps = null;
		ResultSet rs = null;
		int productLineId = 0;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT plc.product_line_id productLineId");
			sql.append(" FROM buy_return br");
			sql.append(" JOIN buy_return_product brp on br.id=brp.buy_return_id");
			sql.append(" JOIN product p on brp.product_id=p.id");
			sql
					.append(" JOIN product_line_catalog plc on (plc.catalog_id=p.parent_id1 or plc.catalog_id=p.parent_id2)");
			sql.append(" where br.code=? LIMIT 1");

			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, buyReturnCode);
			rs = ps.executeQuery();

			if (rs.next()) {
				productLineId = rs.getInt("productLineId");
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		return productLineId;
	}

	/**
	 * 添加财务采购付款商品表
	 * 
	 * @param productId
	 * @param code
	 * @param buyOrderCode
	 * @param createDatetime
	 * @param inOutCount
	 * @param inOutPrice
	 * @param tax
	 * @param balanceMode
	 * @param supplierId
	 * @param taxPoint
	 * @param type
	 * @param productLineId
	 * @param adjustCode
	 * @throws Exception
	 */
	public void addFinanceBuyProduct(int productId, String code,
			String buyOrderCode, String createDatetime, int inOutCount,
			Float inOutPrice, Float tax, int balanceMode, int supplierId,
			Float taxPoint, int type, int productLineId, String adjustCode)
			throws Exception {

		// Writes a finance_buy_product row from typed arguments; the List overload further down
		// writes the same 13 columns from positional objects. inOutPrice, taxPoint and tax are
		// unboxed, so null in any of them throws.
		StringBuilder sql = new StringBuilder();
		sql.append("insert into finance_buy_product(");
		sql
				.append("product_id,type,product_count,create_datetime,supplier_id,product_price,");
		sql
				.append("bills_num_code,buy_order_code,adjust_code,tax_point,balance_mode,product_line_id,tax)");
		sql.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?)");
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setInt(1, productId);
			ps.setInt(2, type);
			ps.setInt(3, inOutCount);
			ps.setString(4, createDatetime);
			ps.setInt(5, supplierId);
			// product_price is bound from the Float with setDouble, widening it, while tax in the
			// last position stays a float.
			ps.setDouble(6, inOutPrice);
			ps.setString(7, code);
			ps.setString(8, buyOrderCode);
			ps.setString(9, adjustCode);
			ps.setDouble(10, taxPoint);
			ps.setInt(11, balanceMode);
			ps.setInt(12, productLineId);
			ps.setFloat(13, tax);
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 出入库财务记录使用
	 * 
	 * @param stockType
	 *            所属仓库
	 * @param stockArea
	 *            仓库区
	 * @param stockId
	 * @param code
	 * @param cardType
	 * @param createDatetime
	 * @param stockInCount
	 * @param avaragePrice
	 * @param price
	 * @param tax
	 * @param productId
	 * @param batchCode
	 * @param balanceMode
	 * @param supplierId
	 * @throws Exception
	 */
	public void addFinanceStockCard(int stockType, int stockArea, int stockId,
			String code, int cardType, String createDatetime, int stockInCount,
			Float avaragePrice, Float price, Float tax, int productId,
			String batchCode, int balanceMode, int supplierId) throws Exception {
		// Appends a finance_stock_card row whose stock figures are read from stock_batch at call
		// time, so every caller changes stock_batch first; calling it before the batch change
		// would record pre-movement stock. price is the per-unit value of this movement and
		// avaragePrice is the average after it.
		StringBuilder sql = new StringBuilder();
		sql.append("insert into finance_stock_card(stock_type,stock_area,stock_id,code,");
		sql.append("card_type,create_datetime,stock_in_count,stock_in_price_sum, ");
		sql.append("stock_all_type,stock_all_area,current_stock,all_stock,");
		sql.append("stock_price,all_stock_price_sum,product_id,");
		sql
				.append("type,tax,stock_batch_code,balance_mode,supplier_id)");
		sql.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		PreparedStatement ps = null;
		// Whole-product stock over all areas, with stock types 7, 8, 10, 11 and 12 left out by
		// getCurrentStock's unfiltered branch; it fills all_stock and is the multiplier for
		// all_stock_price_sum.
		int allStockCount = getCurrentStock(-1, -1, productId);
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setInt(1, stockType);
			ps.setInt(2, stockArea);
			ps.setInt(3, stockId);
			ps.setString(4, code);
			ps.setInt(5, cardType);
			ps.setString(6, createDatetime);
			ps.setInt(7, stockInCount);
			// stock_in_price_sum is the movement count multiplied by the per-unit price through
			// Arith.mul.
			ps.setDouble(8, Arith.mul(stockInCount, price));
			// stock_all_type receives the stock of this area across stock types (type -1, so the
			// excluded types apply), stock_all_area receives this stock type across all areas, and
			// current_stock the stock of this exact area and type.
			ps.setInt(9, getCurrentStock(stockArea, -1, productId));
			ps.setInt(10, getCurrentStock(-1, stockType, productId));
			ps.setInt(11, getCurrentStock(stockArea, stockType, productId));
			ps.setInt(12, allStockCount);
			ps.setFloat(13, avaragePrice);
			// all_stock_price_sum is whole-product stock times the new average, the same product
			// that updateFinanceProductPrice stores as price sums.
			ps.setDouble(14, Arith.mul(allStockCount, avaragePrice));
			ps.setInt(15, productId);
			// The card type is written twice, to card_type and to type.
			ps.setInt(16, cardType);
			ps.setFloat(17, tax);
			ps.setString(18, batchCode);
			ps.setInt(19, balanceMode);
			ps.setInt(20, supplierId);
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 原批次减少
	 * 
	 * @param batchCode
	 * @param productId
	 * @param stockArea 仓库归属
	 * @param stockType
	 * @param outPrice
	 * @param type
	 * @param outCount
	 * @param code
	 * @param userId
	 * @param remark
	 * @param balanceMode
	 * @param createDatetime
	 * @param productStockId
	 * @throws Exception
	 */
	public void dealBuyOutStockBatch(String batchCode, int productId,
			int stockArea, int stockType, Float outPrice, int type,
			int outCount, String code, int userId, String remark,
			int balanceMode, String createDatetime, int productStockId)
			throws Exception {

		// Delegates to dealBuyReturnBatch, whose parameters list stockType before stockArea and
		// count before price, so the arguments are passed reordered to match; the named batch must
		// hold at least outCount units or that method throws.
		dealBuyReturnBatch(batchCode, productId, stockType, stockArea,
				outCount, outPrice, remark, code, userId, productStockId, type,
				createDatetime, balanceMode);
	}

	/**
	 * 原批次减少，不足部分按无批次出库处理
	 * 
	 * @throws Exception
	 */
	public void dealSaleOutStockBatch(int productId, int stockArea,
			int stockType, int type, int outCount, int userOrderId,
			String code, int userId, String remark, int balanceMode,
			String createDatetime, int productStockId, int productLineId,
			int financeSellId, int isPresent, float price, float price5,
			float dprice, float notaxPrice, int parentId1, int parentId2,
			int parentId3) throws Exception {
		// Consumes outCount units from the product's batches in one stock type and area, codes
		// starting with Q first and then oldest first, and books each batch slice as its own
		// finance_sell_product row, average update and stock card. Any quantity the batches cannot
		// cover is booked once more without a batch.
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			StringBuilder sql = new StringBuilder();
			sql
					.append("select *, left(code,1) as codeType,supplier_id from stock_batch");
			// productId, stockType and stockArea are concatenated into the SQL as ints instead of
			// being bound.
			sql.append(" where product_id=" + productId + " and stock_type="
					+ stockType);
			sql.append(" and stock_area=" + stockArea);
			// FIELD(codeType,'Q') is 1 for codes whose first letter is Q and 0 otherwise, so
			// descending order puts those batches first; within each group create_datetime
			// ascending takes the oldest first.
			sql.append(" order by FIELD(codeType,'Q') Desc, create_datetime asc");
			ps = conn.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			// stockOutCount is the slice taken from the current batch; batchCode, tax and
			// supplierId keep the values of the last batch read, and the remainder block below
			// reuses them for its sell-agent product line.
			int stockOutCount = 0;
			int batchCount = 0;
			String batchCode = null;
			float tax = 0;
			int supplierId = 0;
			SellAgentBuyStockin sellOrder = null;
			// 代销商品
			if (balanceMode == 4) {
				// For balance mode 4 one sell_agent_buy_stockin header is found by the order code
				// as outside_code, or created with a new UUID, the next DX code, type 1 and the
				// order id, so that each batch slice can add a product line and money to it.
				sellOrder = new SellAgentBuyStockin();
				sellOrder.setOutSideCode(code);
				sellOrder = getSellAgentBuyStockinByOrderCode(sellOrder);
				// getSellAgentBuyStockinByOrderCode fills the bean only when a row exists, so a
				// still-null id means there is no header yet for this code.
				if (sellOrder.getId() == null) {
					sellOrder.setId(UuidUtil.generateUuid());
					sellOrder.setCode(getNextSellAgentCode());
					sellOrder.setType(1);
					sellOrder.setOrderId(userOrderId);
					insertSellAgentBuyStockin(sellOrder.getId(), sellOrder
							.getCode(), sellOrder.getOutSideCode(), sellOrder
							.getType(), DateUtil.getNow(), sellOrder
							.getOrderId());
				}
			}

			// i counts batch rows read; 0 after the loop means the product had no batch in this
			// stock type and area.
			int i = 0;
			while (rs.next()) {
				i++;
				stockOutCount = 0;
				batchCount = rs.getInt("batch_count");
				// A batch holding no more than what is still owed is used up and deleted;
				// otherwise it is decremented and outCount drops to 0. Example: owing 7 with
				// batches of 3 then 10 deletes the first, leaves 4 owed, then takes 4 from the
				// second, which keeps 6. If outCount starts at 0 and the first batch is not empty,
				// it is decremented by 0 and zero-count rows are written before the loop stops.
				if (outCount >= batchCount) {
					stockOutCount = batchCount;
					outCount -= batchCount;
					deleteStockBatch(rs.getInt("id"));
				} else {
					stockOutCount = outCount;
					outCount = 0;
					updateStockBatch(stockOutCount, rs.getInt("id"));
				}
				batchCode = rs.getString("code");
				tax = rs.getFloat("tax");
				supplierId = rs.getInt("supplier_id");
				insertStockBatchLog(batchCode, productId, stockArea, rs
						.getFloat("price"), stockOutCount, code, userId, remark,
						stockType, supplierId, tax, createDatetime);

				// Each slice adds a product line priced at the current supplier catalogue price,
				// and the header's money is increased and rewritten after every slice rather than
				// once at the end.
				if (balanceMode == 4) {
					String productCode = getProductCodeById(productId);
					double productPrice = getPriceByProductId(productId);
					double productMoney = productPrice * stockOutCount;
					insertSellAgentBuyStockinProduct(UuidUtil.generateUuid(),
							sellOrder.getId(), productId, productCode,
							stockOutCount, productMoney, productPrice,
							supplierId, batchCode, productLineId);
					sellOrder.setMoney(sellOrder.getMoney() + productMoney);
					updateSellAgentBuyStockinMoney(sellOrder);
				}

				// 释放库存：获取商品均价
				FinanceProductBean fProduct = getFinanceProduct(productId);

				// price5 and notaxPrice on this sale row are the finance_product averages read
				// just above, before this slice changes them; price and dprice come from the
				// caller, and dataType carries isPresent.
				FinanceSellProductBean sell = new FinanceSellProductBean();
				sell.setFinanceSellId(financeSellId);
				sell.setOrderId(userOrderId);
				sell.setProductId(productId);
				sell.setPrice(price);
				sell.setPrice5(fProduct.getPrice());
				sell.setDprice(dprice);
				sell.setNotaxPrice(fProduct.getNotaxPrice());
				sell.setParentId1(parentId1);
				sell.setParentId2(parentId2);
				sell.setParentId3(parentId3);
				sell.setProductLine(productLineId);
				sell.setDataType(isPresent);
				sell.setBalanceMode(balanceMode);
				sell.setBuyCount(stockOutCount);
				sell.setSupplierId(supplierId);
				sell.setTax(tax);
				sell.setCreateDatetime(createDatetime);

				addFinanceSellProduct(Arrays.asList(sell));

				// Both averages are recomputed for a negative count at the current average price,
				// so the average stays the same apart from rounding while the sums shrink.
				// Example: a sum of 1000 over 100 units minus 20 at 10 gives 800 over 80, still
				// 10.
				Float averagePrice = calAveragePrice(productId, -stockOutCount,
						fProduct.getPrice());
				Float noTaxAveragePrice = calNoTaxAveragePrice(productId,
						-stockOutCount, fProduct.getNotaxPrice());

				// A zero average leads instead to zeroed finance sums with count_sum refreshed
				// from stock_batch; the prices in product and finance_product stay as they were.
				if (averagePrice != 0) {
					updateProductPrice(productId, averagePrice);
					updateFinanceProductPrice(productId, noTaxAveragePrice,
							averagePrice);
				} else {
					updateFinanceProductTotalPrice(productId, 0f, 0f);
				}

				// The card records this slice valued at the no-tax price read before the update,
				// with the new no-tax average in stock_price.
				addFinanceStockCard(stockType, stockArea, productStockId, code,
						type, createDatetime, stockOutCount,
						noTaxAveragePrice, fProduct.getNotaxPrice(), tax, productId,
						batchCode, balanceMode, supplierId);

				// 需要减去的数量为0，则退出循环
				if (outCount == 0) {
					break;
				}
			}

			// 没有批次或批次数量不足时，剩余数量按无批次出库
			if (i == 0 || outCount > 0) {
				// The remainder is logged with an empty batch code, supplier 0 and tax 0 at the
				// caller's price5; when i is 0 this is the whole outCount. Unlike the batch
				// slices, this sale row uses the caller's price5 and notaxPrice rather than
				// finance_product values.
				insertStockBatchLog("", productId, stockArea, price5, outCount,
						code, userId, remark, stockType, 0, 0f, createDatetime);

				FinanceSellProductBean sell = new FinanceSellProductBean();
				sell.setFinanceSellId(financeSellId);
				sell.setOrderId(userOrderId);
				sell.setProductId(productId);
				sell.setPrice(price);
				sell.setPrice5(price5);
				sell.setDprice(dprice);
				sell.setNotaxPrice(notaxPrice);
				sell.setParentId1(parentId1);
				sell.setParentId2(parentId2);
				sell.setParentId3(parentId3);
				sell.setProductLine(productLineId);
				sell.setDataType(isPresent);
				sell.setBalanceMode(balanceMode);
				sell.setBuyCount(outCount);
				sell.setSupplierId(0);
				sell.setTax(0d);
				sell.setCreateDatetime(createDatetime);

				addFinanceSellProduct(Arrays.asList(sell));

				// 释放库存：获取商品均价
				FinanceProductBean fProduct = getFinanceProduct(productId);

				// The finance product is read again here, after the batch loop has rewritten its
				// averages, so the remainder is costed at the latest figures.
				Float averagePrice = calAveragePrice(productId, -outCount,
						fProduct.getPrice());
				Float noTaxAveragePrice = calNoTaxAveragePrice(productId,
						-outCount, fProduct.getNotaxPrice());

				if (averagePrice != 0) {
					updateProductPrice(productId, averagePrice);
					updateFinanceProductPrice(productId, noTaxAveragePrice,
							averagePrice);
				} else {
					updateFinanceProductTotalPrice(productId, 0f, 0f);
				}
				addFinanceStockCard(stockType, stockArea, productStockId, code,
						type, createDatetime, outCount, noTaxAveragePrice,
						fProduct.getNotaxPrice(), 0f, productId, "", balanceMode, 0);

				// The sell-agent line for the remainder reuses supplierId and batchCode from the
				// last batch read, or 0 and null when there were none, while the sale row above
				// uses supplier 0.
				if (balanceMode == 4) {
					String productCode = getProductCodeById(productId);
					double productPrice = getPriceByProductId(productId);
					double productMoney = productPrice * outCount;
					insertSellAgentBuyStockinProduct(UuidUtil.generateUuid(),
							sellOrder.getId(), productId, productCode,
							outCount, productMoney, productPrice, supplierId,
							batchCode, productLineId);
					sellOrder.setMoney(sellOrder.getMoney() + productMoney);
					updateSellAgentBuyStockinMoney(sellOrder);
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 处理配货流水表
	 * 
	 * @param orderId
	 * @param orderCode
	 * @param orderPrice
	 * @param orderCreateDatetime
	 * @param balanceStatus
	 * @param stockoutDatetime
	 * @param balanceCheck
	 * @param packagenum
	 * @param buyMode
	 * @param balanceType
	 *            结算方式
	 * @param balanceArea
	 *            结算地区
	 * @param dataType
	 * @param orderName
	 * @throws Exception
	 */
	public void dealFinanceMailingBalance(int orderId, String orderCode,
			double orderPrice, String orderCreateDatetime, int balanceStatus,
			String stockoutDatetime, int balanceCheck, String packagenum,
			int buyMode, int balanceType, int balanceArea, int dataType,
			String orderName) throws Exception {
		// 添加配货流水表
		insertMailingBalance(orderId, orderCode, orderPrice,
				orderCreateDatetime, balanceStatus, stockoutDatetime,
				balanceCheck, packagenum, buyMode, balanceType, balanceArea,
				orderName, 2);
		// 添加财务配货流水表
		insertFinanceMailingBalance(orderId, orderCode, orderPrice,
				balanceStatus, stockoutDatetime, balanceCheck, packagenum,
				buyMode, balanceType, balanceArea, dataType);
	}

	/**
	 * Inserts one product line under a sell_agent_buy_stockin header; money and price are stored
	 * exactly as passed, so callers compute money as price times count themselves.
	 */
	public void insertSellAgentBuyStockinProduct(String id,
			String sellAgentOrderId, int productId, String productCode,
			int count, double money, double price, int supplierId,
			String batchCode, int productLineId) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql
				.append("insert into sell_agent_buy_stockin_product(id,sell_agent_buy_stockin_id,");
		sql
				.append("product_id,product_code,count,money,price,supplier_id,batch_code,product_line_id)");
		sql.append(" values(?,?,?,?,?,?,?,?,?,?)");
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			int index = 1;
			ps.setString(index++, id);
			ps.setString(index++, sellAgentOrderId);
			ps.setInt(index++, productId);
			ps.setString(index++, productCode);
			ps.setInt(index++, count);
			ps.setDouble(index++, money);
			ps.setDouble(index++, price);
			ps.setInt(index++, supplierId);
			ps.setString(index++, batchCode);
			ps.setInt(index++, productLineId);
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Overwrites the header's money with the bean's current total; callers add each line's money
	 * to the bean first, so the stored value is the running sum.
	 */
	public void updateSellAgentBuyStockinMoney(SellAgentBuyStockin sellOrder)
			throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql
				.append("update sell_agent_buy_stockin set money = ? where id = ?");
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setDouble(1, sellOrder.getMoney());
			ps.setString(2, sellOrder.getId());
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Inserts a sell_agent_buy_stockin header; money is not among the inserted columns and is set
	 * afterwards by updateSellAgentBuyStockinMoney.
	 */
	public void insertSellAgentBuyStockin(String id, String code,
			String outSideCode, int type, String createTime, int orderId)
			throws Exception {

		StringBuilder sql = new StringBuilder();
		sql
				.append("insert into sell_agent_buy_stockin(id,code,outside_code,type,create_time,order_id)");
		sql.append(" values(?,?,?,?,?,?)");
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, id);
			ps.setString(2, code);
			ps.setString(3, outSideCode);
			ps.setInt(4, type);
			ps.setString(5, createTime);
			ps.setInt(6, orderId);
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * create_time is always the current DateUtil.getNow() value; any create time set on the bean
	 * is not used.
	 */
	public void insertSellAgentBuyReturn(SellAgentBuyReturnBean sellReturn)
			throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql
				.append("insert into sell_agent_buy_return(id,code,outside_code,create_time,type,order_id,after_sale_order_id)");
		sql.append(" values(?,?,?,?,?,?,?)");
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql.toString());

			int index = 1;
			ps.setString(index++, sellReturn.getId());
			ps.setString(index++, sellReturn.getCode());
			ps.setString(index++, sellReturn.getOutSideCode());
			ps.setString(index++, DateUtil.getNow());
			ps.setInt(index++, sellReturn.getType());
			ps.setInt(index++, sellReturn.getOrderId());
			ps.setInt(index++, sellReturn.getAfterSaleOrderId());

			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Column and parameter order must stay in step: batch_code is last in both, after
	 * product_line_id.
	 */
	public void insertSellAgentBuyReturnProduct(
			SellAgentBuyReturnProduct sellProduct) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql
				.append("insert into sell_agent_buy_return_product(id,sell_agent_buyreturn_id,");
		sql
				.append("product_id,product_code,count,money,price,type,supplier_id,product_line_id,");
		sql.append("batch_code) " + "values(?,?,?,?,?,?,?,?,?,?,?)");
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql.toString());

			int index = 1;
			ps.setString(index++, sellProduct.getId());
			ps.setString(index++, sellProduct.getSellAgentBuyreturnId());
			ps.setInt(index++, sellProduct.getProductId());
			ps.setString(index++, sellProduct.getProductCode());
			ps.setInt(index++, sellProduct.getCount());
			ps.setDouble(index++, sellProduct.getMoney());
			ps.setDouble(index++, sellProduct.getPrice());
			ps.setInt(index++, sellProduct.getType());
			ps.setInt(index++, sellProduct.getSupplierId());
			ps.setInt(index++, sellProduct.getProductLineId());
			ps.setString(index++, sellProduct.getBatchCode());
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Returns the id of the last row the query yields for the code, or 0 when the code matches no
	 * order.
	 */
	public int getUserOrderIdByOrderCode(String orderCode) throws SQLException {
		int result = 0;
		StringBuilder sql = new StringBuilder();
		sql.append("select id from user_order where code = ?");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, orderCode);
			rs = ps.executeQuery();
			while (rs.next()) {
				result = rs.getInt("id");
			}
			return result;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Returns null when no product has this id; the id is concatenated into the SQL.
	 */
	public String getProductCodeById(int productId) throws Exception {
		String result = null;
		StringBuilder sb = new StringBuilder();
		sb.append("select code from product where id = " + productId);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sb.toString());
			rs = ps.executeQuery();
			while (rs.next()) {
				result = rs.getString("code");
			}
			return result;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Takes the supplier catalogue price valid now, with start_time and end_time as strict bounds;
	 * when several rows are valid the last one read wins, and 0.0 is returned when none is.
	 * Sell-agent lines use this value as their unit price.
	 */
	public double getPriceByProductId(int productId) throws Exception {
		double result = 0d;
		StringBuilder sb = new StringBuilder();
		sb
				.append("select price from supplier_purchase_price_catalogue where product_id="
						+ productId);
		sb.append(" and start_time < now() and end_time > now()");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sb.toString());
			rs = ps.executeQuery();
			while (rs.next()) {
				result = rs.getDouble("price");
			}
			return result;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Builds the next header code as DX plus today's yyyyMMdd plus a four-digit sequence one past
	 * the highest suffix already stored for that prefix. Example: when the highest suffix is 0007
	 * the result ends 0008; with none, IFNULL gives 0 and it ends 0001. synchronized orders calls
	 * on the same instance only, and nothing is reserved until the caller inserts the header.
	 */
	public synchronized String getNextSellAgentCode() throws Exception {
		String prefix = "DX";
		prefix += new SimpleDateFormat("yyyyMMdd").format(new Date());
		StringBuilder sql = new StringBuilder();
		// LENGTH(?)+1 is the first character after the prefix, so SUBSTRING yields just the
		// sequence; MAX compares these as text, which orders them correctly while all suffixes
		// have the same width.
		sql.append("SELECT IFNULL(MAX(SUBSTRING(t.code, LENGTH(?)+1)), 0) ");
		sql
				.append("FROM sell_agent_buy_stockin t WHERE t.code LIKE concat(?,'%')");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, prefix);
			ps.setString(2, prefix);
			rs = ps.executeQuery();
			int size = 0;
			while (rs.next()) {
				size = rs.getInt(1);
			}
			// leftPad gives at least four digits; a sequence past 9999 simply grows longer.
			prefix += StringUtils
					.leftPad(String.valueOf(size + 1), 4, '0');
			return prefix;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Same sequence scheme as getNextSellAgentCode, but over sell_agent_buy_return and with a
	 * caller-supplied prefix ahead of the date.
	 */
	public synchronized String getNextSellAgentReturnCode(String prefix)
			throws Exception {
		String result = prefix;
		result += new SimpleDateFormat("yyyyMMdd").format(new Date());
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT IFNULL(MAX(SUBSTRING(t.code, LENGTH(?)+1)), 0) ");
		sql
				.append("FROM sell_agent_buy_return t WHERE t.code LIKE concat(?,'%')");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, result);
			ps.setString(2, result);
			rs = ps.executeQuery();
			int size = 0;
			while (rs.next()) {
				size = rs.getInt(1);
			}
			result += StringUtils
					.leftPad(String.valueOf(size + 1), 4, '0');
			return result;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 外单出库取代销入库单：单价参照取，有就取，不存在返回0
	 * 
	 * @param productId
	 * @param orderCode
	 * @return
	 * @throws SQLException
	 */
	public double getPriceFromStockinProduct(int productId, String orderCode)
			throws SQLException {
		// When several stock-in lines match the outside code and product, the price of the last
		// one read is returned; 0.0 means none exists.
		double result = 0d;
		StringBuilder sql = new StringBuilder();
		sql.append("select p.price from sell_agent_buy_stockin o ,");
		sql.append("sell_agent_buy_stockin_product p ");
		sql.append("where o.outside_code=? and p.product_id=? ");
		sql.append("and o.id = p.sell_agent_buy_stockin_id ");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, orderCode);
			ps.setInt(2, productId);
			rs = ps.executeQuery();
			while (rs.next()) {
				result = rs.getDouble("price");
			}
			return result;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Fills and returns the bean passed in; with no match its fields stay as the caller set them,
	 * which is how callers detect a missing header through a null id. With several matches the
	 * last row read wins.
	 */
	public SellAgentBuyStockin getSellAgentBuyStockinByOrderCode(
			SellAgentBuyStockin sellOrder) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql
				.append("select id,code,outside_code,type,date_format(create_time,'%Y-%m-%d %T') as create_time,");
		sql.append("money,order_id from sell_agent_buy_stockin where outside_code=?");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, sellOrder.getOutSideCode());
			rs = ps.executeQuery();
			while (rs.next()) {
				sellOrder.setId(rs.getString("id"));
				sellOrder.setCode(rs.getString("code"));
				sellOrder.setOutSideCode(rs.getString("outside_code"));
				sellOrder.setType(rs.getInt("type"));
				sellOrder.setCreateTime(rs.getString("create_time"));
				sellOrder.setMoney(rs.getDouble("money"));
				sellOrder.setOrderId(rs.getInt("order_id"));
			}
			return sellOrder;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Matches by outside_code and, like the stock-in finder, fills and returns the given bean,
	 * leaving it unchanged when nothing matches.
	 */
	public SellAgentBuyReturnBean getSellAgentBuyReturnByOrderCode(
			SellAgentBuyReturnBean sellReturn) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql
				.append("select id,code,outside_code,money,date_format(create_time,'%Y-%m-%d %T') as create_time,");
		sql
				.append("type,order_id,after_sale_order_id from sell_agent_buy_return where outside_code = ? ");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, sellReturn.getOutSideCode());
			rs = ps.executeQuery();
			while (rs.next()) {
				sellReturn.setId(rs.getString("id"));
				sellReturn.setCode(rs.getString("code"));
				sellReturn.setOutSideCode(rs.getString("outside_code"));
				sellReturn.setMoney(rs.getDouble("money"));
				sellReturn.setCreateTime(rs.getString("create_time"));
				sellReturn.setType(rs.getInt("type"));
				sellReturn.setOrderId(rs.getInt("order_id"));
				sellReturn.setAfterSaleOrderId(rs.getInt("after_sale_order_id"));
			}
			return sellReturn;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Same as the finder above but keyed by the bean's after_sale_order_id.
	 */
	public SellAgentBuyReturnBean getSellAgentBuyReturnBySellOrderId(
			SellAgentBuyReturnBean sellReturn) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql
				.append("select id,code,outside_code,money,date_format(create_time,'%Y-%m-%d %T') as create_time,");
		sql
				.append("type,order_id,after_sale_order_id from sell_agent_buy_return where after_sale_order_id = ? ");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setInt(1, sellReturn.getAfterSaleOrderId());
			rs = ps.executeQuery();
			while (rs.next()) {
				sellReturn.setId(rs.getString("id"));
				sellReturn.setCode(rs.getString("code"));
				sellReturn.setOutSideCode(rs.getString("outside_code"));
				sellReturn.setMoney(rs.getDouble("money"));
				sellReturn.setCreateTime(rs.getString("create_time"));
				sellReturn.setType(rs.getInt("type"));
				sellReturn.setOrderId(rs.getInt("order_id"));
				sellReturn.setAfterSaleOrderId(rs.getInt("after_sale_order_id"));
			}
			return sellReturn;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Returns 0 when the code is unknown, or the id of the last matching row.
	 */
	public int getAfterSaleOrderIdByCode(String afterSaleOrderCode)
			throws SQLException {
		int result = 0;
		StringBuilder sql = new StringBuilder();
		sql
				.append("select id from after_sale_order where after_sale_order_code = ? ");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, afterSaleOrderCode);
			rs = ps.executeQuery();
			while (rs.next()) {
				result = rs.getInt("id");
			}
			return result;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 添加财务采购付款商品表
	 * 
	 * @param param
	 * param.get(0):productId
	 * param.get(1):type
	 * param.get(2):productCount
	 * param.get(3):createDatetime
	 * param.get(4):supplierId
	 * param.get(5):productPrice
	 * param.get(6):code
	 * param.get(7):buyOrderCode
	 * param.get(8):adjustCode
	 * param.get(9):taxPoint
	 * param.get(10):balanceMode
	 * param.get(11):productLineId
	 * param.get(12):tax
	 * 
	 * @throws Exception
	 */
	public void addFinanceBuyProduct(List<Object> param) throws Exception {
		// Positional form of addFinanceBuyProduct: values are read at indexes 0 to 12 in the
		// Javadoc order and converted by parsing their text. Integer positions need integer text,
		// so a Double such as 5.0 there fails Integer.parseInt; a null at a numeric position
		// becomes the text null and fails parsing, and a null at a text position fails at
		// toString.
		StringBuilder sql = new StringBuilder();
		sql.append("insert into finance_buy_product(");
		sql
				.append("product_id,type,product_count,create_datetime,supplier_id,product_price,");
		sql
				.append("bills_num_code,buy_order_code,adjust_code,tax_point,balance_mode,product_line_id,tax)");
		sql.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?)");
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setInt(1, Integer.parseInt("" + param.get(0)));
			ps.setInt(2, Integer.parseInt("" + param.get(1)));
			ps.setInt(3, Integer.parseInt("" + param.get(2)));
			ps.setString(4, param.get(3).toString());
			ps.setInt(5, Integer.parseInt("" + param.get(4)));
			ps.setDouble(6, Double.parseDouble("" + param.get(5)));
			ps.setString(7, param.get(6).toString());
			ps.setString(8, param.get(7).toString());
			ps.setString(9, param.get(8).toString());
			ps.setDouble(10, Double.parseDouble("" + param.get(9)));
			ps.setInt(11, Integer.parseInt("" + param.get(10)));
			ps.setInt(12, Integer.parseInt("" + param.get(11)));
			ps.setFloat(13, Float.parseFloat("" + param.get(12)));
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}

	}

	/**
	 * 添加财务采购付款记录
	 * 
	 * @param param
	 * param.get(0):code
	 * param.get(1):supplierId
	 * param.get(2):buyOrderCode
	 * param.get(3):money
	 * param.get(4):createDatetime
	 * param.get(5):type
	 * param.get(6):applyType
	 * param.get(7):payMode
	 * param.get(8):paySource
	 * param.get(9):adjustCode
	 * param.get(10):taxPoint
	 * param.get(11):balanceMode
	 * param.get(12):carriage
	 * param.get(13):productLineId
	 * param.get(14):tax
	 * @throws Exception
	 */
	public void addFinanceBuyPay(List<Object> param) throws Exception {
		// Positional form of addFinanceBuyPay with the same text conversion; indexes 0 to 14
		// follow the SQL column order, which differs from the parameter order of the typed
		// overload.
		StringBuilder sql = new StringBuilder();
		sql
				.append("insert into finance_buy_pay(bills_num_code,supplier_id,buy_order_code,money,create_datetime,");
		sql.append("type,apply_type,pay_mode,pay_source,adjust_code,");
		sql
				.append("tax_point,balance_mode,carriage,product_line_id,tax)");
		sql.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, param.get(0).toString());
			ps.setInt(2, Integer.parseInt("" + param.get(1)));
			ps.setString(3, param.get(2).toString());
			ps.setDouble(4, Double.parseDouble("" + param.get(3)));
			ps.setString(5, param.get(4).toString());
			ps.setInt(6, Integer.parseInt("" + param.get(5)));
			ps.setInt(7, Integer.parseInt("" + param.get(6)));
			ps.setInt(8, Integer.parseInt("" + param.get(7)));
			ps.setInt(9, Integer.parseInt("" + param.get(8)));
			ps.setString(10, param.get(9).toString());
			ps.setDouble(11, Double.parseDouble("" + param.get(10)));
			ps.setInt(12, Integer.parseInt("" + param.get(11)));
			ps.setDouble(13, Double.parseDouble("" + param.get(12)));
			ps.setInt(14, Integer.parseInt("" + param.get(13)));
			ps.setFloat(15, Float.valueOf("" + param.get(14)));
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 获得当前仓库类型下的库存 <br>
	 * 1、出库时的库存（不区分批次，出库前后库存量的变化）<br>
	 * 2、全部区域在该仓库中的库存（相对于商品编号）<br>
	 * 
	 * @param stockArea
	 *            库房，小于0表示不限
	 * @param stockType
	 *            仓库类型，小于0表示不限
	 * @param productId
	 *            商品ID
	 * @return
	 * @throws Exception
	 */
	public int getCurrentStock(int stockArea, int stockType, int productId)
			throws Exception {
		// Sums batch_count for the product with optional area and type filters, a negative value
		// meaning no filter. When nothing matches, SUM gives NULL or no row at all, and either way
		// the method returns 0.
		int currentStockCount = 0;
		StringBuilder sql = new StringBuilder();
		sql
				.append("select sum(batch_count) count from stock_batch where product_id="
						+ productId);
		if (stockArea >= 0) {
			sql.append(" and stock_area=" + stockArea);
		}
		// Example: area 2 and type -1 build a query ending in product_id=5 and stock_area=2 and
		// stock_type not in(7,8,10,11,12) group by stock_area.
		if (stockType >= 0) {
			sql.append(" and stock_type=" + stockType);
		} else {
			// 不限仓库类型时排除7,8,10,11,12类型的库存
			sql.append(" and stock_type not in(7,8,10,11,12)");
		}
		// GROUP BY lists only columns already fixed by equality in WHERE, so at most one group
		// comes back; deleteCharAt removes the comma after the last column appended.
		if (stockArea >= 0 || stockType >= 0) {
			sql.append(" group by ");
			if (stockArea >= 0) {
				sql.append(" stock_area,");
			}
			if (stockType >= 0) {
				sql.append(" stock_type,");
			}
			sql.deleteCharAt(sql.length() - 1);
		}

		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			while (rs.next()) {
				currentStockCount = rs.getInt(1);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}

		return currentStockCount;
	}

	/**
	 * 更新商品中的均价
	 * 
	 * @param productId
	 * @param averagePrice
	 * @throws Exception
	 */
	public void updateProductPrice(int productId, Float averagePrice)
			throws Exception {
		// The average is concatenated into the SQL as Float text; a null averagePrice becomes the
		// text null and sets price5 to NULL.
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("update product set price5=" + averagePrice);
		strBuilder.append(" where id=" + productId);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(strBuilder.toString());
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 更新财务商品中的均价
	 * 
	 * @param productId
	 * @param noTaxAveragePrice
	 * @param averagePrice
	 * @throws Exception
	 */
	public void updateFinanceProductPrice(int productId,
			Float noTaxAveragePrice, Float averagePrice) throws Exception {
		// Sets the given averages on finance_product and rebuilds the three sums from the live
		// stock count, so callers also use it to resynchronise price_sum and count_sum after
		// stock_batch changed. Example: an average of 10.5 with 40 units in stock gives price_sum
		// 420.0 and count_sum 40.
		PreparedStatement ps = null;
		ResultSet rs = null;
		int count = 0;
		try {
			StringBuilder sqlCount = new StringBuilder();
			sqlCount
					.append("select count(id) count from finance_product where product_id="
							+ productId);
			ps = conn.prepareStatement(sqlCount.toString());
			rs = ps.executeQuery();
			if (rs.next()) {
				count = rs.getInt("count");
			}
			// A missing finance_product row aborts the caller's whole operation with a
			// RuntimeException before anything is updated.
			if (count == 0) {
				throw new RuntimeException("财务商品不存在");
			}
			rs.close();
			ps.close();

			// The stock count comes from getCurrentStock with no area or type filter, so the
			// excluded stock types are not valued in the sums.
			int currentStock = getCurrentStock(-1, -1, productId);
			StringBuilder sql = new StringBuilder(
					"update finance_product set price=?");
			sql
					.append(",notax_price=?,price_sum=?,notax_price_sum=?,count_sum=? where product_id=?");
			ps = conn.prepareStatement(sql.toString());
			ps.setFloat(1, averagePrice);
			ps.setFloat(2, noTaxAveragePrice);
			// averagePrice * currentStock is computed in float and then widened to double for
			// setDouble.
			ps.setDouble(3, averagePrice * currentStock);
			ps.setDouble(4, noTaxAveragePrice * currentStock);
			ps.setInt(5, currentStock);
			ps.setInt(6, productId);
			ps.executeUpdate();
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 更新财务商品总金额
	 * 
	 * @param productId
	 * @param priceSum
	 * @param notaxPricesum
	 * @throws Exception
	 */
	public void updateFinanceProductTotalPrice(int productId, Float priceSum,
			Float notaxPricesum) throws Exception {
		// Writes the given totals and refreshes count_sum from stock_batch, leaving price and
		// notax_price untouched; callers pass 0 and 0 when the recomputed average came out 0.
		PreparedStatement ps = null;
		ResultSet rs = null;
		int count = 0;
		try {
			StringBuilder sqlCount = new StringBuilder();
			sqlCount
					.append("select count(id) count from finance_product where product_id="
							+ productId);
			ps = conn.prepareStatement(sqlCount.toString());
			rs = ps.executeQuery();
			if (rs.next()) {
				count = rs.getInt("count");
			}
			if (count == 0) {
				throw new RuntimeException("财务商品不存在");
			}
			rs.close();
			ps.close();

			int currentStock = getCurrentStock(-1, -1, productId);
			StringBuilder sql = new StringBuilder(
					"update finance_product set ");
			sql
					.append("price_sum=?,notax_price_sum=?,count_sum=? where product_id=?");
			ps = conn.prepareStatement(sql.toString());
			ps.setFloat(1, priceSum);
			ps.setFloat(2, notaxPricesum);
			ps.setInt(3, currentStock);
			ps.setInt(4, productId);
			ps.executeUpdate();
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 计算商品平均价五<br>
	 * 
	 * @param productId
	 * @param inOutCount
	 * @param price
	 * @return
	 * @throws Exception
	 */
	public Float calAveragePrice(int productId, int inOutCount, Float price)
			throws Exception {
		// Returns the moving average after a movement of inOutCount units at price, negative for
		// outflows: the stored price_sum plus the movement's money, divided by count_sum plus
		// inOutCount, at scale 2. Example: 1000 over 100 units plus 20 at 12 gives 1240 / 120 =
		// 10.33.
		Float currentMoney = 0f;
		int count = 0;
		// inOutCount * price is evaluated in float and then boxed; a null price throws here on
		// unboxing.
		Float inOutMoney = inOutCount * price;

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder strBuilder = new StringBuilder();
			strBuilder
					.append("select price_sum,count_sum from finance_product where product_id="
							+ productId);
			ps = conn.prepareStatement(strBuilder.toString());
			rs = ps.executeQuery();
			// If the product has no finance_product row, the sum and count stay 0.
			while (rs.next()) {
				currentMoney = rs.getFloat("price_sum");
				count = rs.getInt("count_sum");
			}
			// When the movement empties the stock the divisor would be 0, so the pre-movement
			// average is returned instead. Example: 100 units worth 1000 going out entirely gives
			// 1000 / 100 = 10.0.
			if (count + inOutCount == 0) {
				return Arith.div(currentMoney, count, 2);
			} else {
				return Arith.div(Arith.add(currentMoney, inOutMoney), count
						+ inOutCount, 2);
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (rs != null) {
				rs.close();
			}
		}

	}

	/**
	 * 计算商品无税平均价五<br>
	 * 
	 * @param productId
	 * @param inOutCount
	 * @param price
	 * @return
	 * @throws Exception
	 */
	public Float calNoTaxAveragePrice(int productId, int inOutCount, Float price)
			throws Exception {
		// Same weighted average as calAveragePrice but over notax_price_sum, and with the
		// two-argument Arith.div, so no scale of 2 is passed.
		Float currentMoney = 0f;
		int count = 0;
		Float inOutMoney = inOutCount * price;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder strBuilder = new StringBuilder();
			strBuilder
					.append("select notax_price_sum,count_sum from finance_product where product_id="
							+ productId);
			ps = conn.prepareStatement(strBuilder.toString());
			rs = ps.executeQuery();
			while (rs.next()) {
				currentMoney = rs.getFloat("notax_price_sum");
				count = rs.getInt("count_sum");
			}
			if (count + inOutCount == 0) {
				// Movement that empties the stock: the previous no-tax average is returned, as in
				// calAveragePrice.
				return Arith.div(currentMoney, count);
			} else {
				return Arith.div(Arith.add(currentMoney, inOutMoney), count
						+ inOutCount);
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * 设置采购单商品入库成本总价
	 * 
	 * @param buyOrderId
	 * @param inOutCount
	 * @param productId
	 * @param inOutprice
	 * @throws SQLException
	 */
	public void updateBuyOrderProductInPrice(int buyOrderId, int inOutCount,
			int productId, Float inOutprice) throws SQLException {
		// Adds inOutprice times inOutCount to the stock-in total of one buy order product line;
		// the amount is written into the SQL as a number, so a negative count lowers the total.
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("update buy_order_product set ");
		strBuilder.append("stockin_total_price ="
				+ "stockin_total_price+"
				+ Arith.mul(inOutprice, inOutCount));
		strBuilder.append(" where buy_order_id=" + buyOrderId);
		strBuilder.append(" and product_id=" + productId);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(strBuilder.toString());
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}

		}
	}

	/**
	 * 入库批次处理
	 * 
	 * @param batchCode
	 * @param code
	 * @param stockType
	 * @param productId
	 * @param stockArea
	 * @param inPrice
	 * @param inCount
	 * @param tax
	 * @param productStockId
	 * @param supplierId
	 * @param userId
	 * @param remark
	 * @param type
	 * @param createDatetime
	 * @param balanceMode
	 * @throws Exception
	 */
	public void dealInStockBatch(String batchCode, String code, int stockType,
			int productId, int stockArea, Float inPrice, int inCount,
			float tax, int productStockId, int supplierId, int userId,
			String remark, int type, String createDatetime, int balanceMode)
			throws Exception {
		// Books a stock-in into one batch: increments the batch with this code, product, type and
		// area, or creates it at the incoming price, then logs it, recomputes both averages and
		// writes the stock card.
		PreparedStatement ps = null;
		ResultSet rs = null;
		// 查询批次是否存在
		String bcode = null;
		try {
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append("select code from stock_batch");
			// batchCode is bound, while the ids are concatenated as ints.
			strBuilder.append(" where code=? and product_id=" + productId);
			strBuilder.append(" and stock_type=" + stockType);
			strBuilder.append(" and stock_area=" + stockArea);
			ps = conn.prepareStatement(strBuilder.toString());
			ps.setString(1, batchCode);
			rs = ps.executeQuery();
			while (rs.next()) {
				bcode = rs.getString("code");
			}

			ps.close();
			rs.close();
			// Both an empty string and null count as not found; bcode stays null when no row
			// matched.
			if ("".equals(bcode) || bcode == null) {
				strBuilder = new StringBuilder();
				strBuilder
						.append("insert into stock_batch(code,product_id,price,notax_price,batch_count,stock_area,");
				strBuilder
						.append("stock_type,product_stock_id,create_datetime,supplier_id,tax)");
				strBuilder.append(" values(?,?,?,?,?,?,?,?,?,?,?)");
				ps = conn.prepareStatement(strBuilder.toString());
				ps.setString(1, batchCode);
				ps.setInt(2, productId);
				ps.setFloat(3, inPrice);
				// The no-tax price is the incoming price divided by 1 + tax. Example: 113 with tax
				// 0.13 gives 100.
				ps.setFloat(4, Arith.div(inPrice, 1 + tax));
				ps.setInt(5, inCount);
				ps.setInt(6, stockArea);
				ps.setInt(7, stockType);
				ps.setInt(8, productStockId);
				ps.setString(9, createDatetime);
				ps.setInt(10, supplierId);
				ps.setFloat(11, tax);
				ps.executeUpdate();
			} else {
				// An existing batch only gains count; its stored price, tax and supplier stay
				// those of its first stock-in.
				strBuilder = new StringBuilder();
				strBuilder
						.append("update stock_batch set batch_count=batch_count+? ");
				strBuilder
						.append("where code=? and product_id=? and stock_area=? and stock_type=?");
				ps = conn.prepareStatement(strBuilder.toString());
				ps.setInt(1, inCount);
				ps.setString(2, batchCode);
				ps.setInt(3, productId);
				ps.setInt(4, stockArea);
				ps.setInt(5, stockType);
				ps.executeUpdate();
			}
			ps.close();

			// 添加批次操作流水表记录
			insertStockBatchLog(batchCode, productId, stockArea, inPrice,
					inCount, code, userId, remark, stockType, supplierId, tax,
					createDatetime);

			// 释放库存：获取商品均价
			Float averagePrice = calAveragePrice(productId, inCount, inPrice);
			// product.price5 is written before the no-tax average is computed, but both
			// calculations read the finance_product sums, which change only at
			// updateFinanceProductPrice below, so both averages rest on the same pre-movement
			// sums.
			updateProductPrice(productId, averagePrice);
			// 更新无税平均价五
			Float noTaxAveragePrice = calNoTaxAveragePrice(productId, inCount,
					Arith.div(inPrice, 1 + tax));
			// Stores the new averages and rebuilds the sums from the stock_batch count, which
			// already includes this stock-in because the batch was written above.
			updateFinanceProductPrice(productId, noTaxAveragePrice,
					averagePrice);
			// 添加财务进销存记录表
			addFinanceStockCard(stockType, stockArea, productStockId, code,
					type, createDatetime, inCount,
					noTaxAveragePrice, Arith.div(inPrice, 1 + tax), tax,
					productId, batchCode, balanceMode, supplierId);
		} finally {
			// ps was already closed after the insert or update; closing it again has no effect.
			if (ps != null) {
				ps.close();
			}

			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * 添加批次操作流水表记录
	 * 
	 * @param batchCode
	 * @param productId
	 * @param stockArea
	 * @param outPrice
	 * @param outCount
	 * @param code
	 * @param userId
	 * @param remark
	 * @param stockType
	 * @param supplierId
	 * @param tax
	 * @param createDatetime
	 * @throws SQLException
	 */
	public void insertStockBatchLog(String batchCode, int productId,
			int stockArea, Float outPrice, int outCount, String code,
			int userId, String remark, int stockType, int supplierId,
			float tax, String createDatetime) throws SQLException {
		// Writes one stock_batch_log row; callers pass a positive count and a unit price for
		// inflows and outflows alike.
		PreparedStatement ps = null;
		StringBuilder logSql = new StringBuilder();
		logSql.append("insert into stock_batch_log(");
		logSql
				.append("code,stock_type,stock_area,batch_code,batch_count,");
		logSql
				.append("batch_price,product_id,remark,create_datetime,user_id,supplier_id,tax)");
		logSql.append(" values(?,?,?,?,?,?,?,?,?,?,?,?)");
		try {
			ps = conn.prepareStatement(logSql.toString());
			ps.setString(1, code);
			ps.setInt(2, stockType);
			ps.setInt(3, stockArea);
			ps.setString(4, batchCode);
			ps.setInt(5, outCount);
			ps.setFloat(6, outPrice);
			ps.setInt(7, productId);
			ps.setString(8, remark);
			ps.setString(9, createDatetime);
			ps.setInt(10, userId);
			ps.setInt(11, supplierId);
			ps.setFloat(12, tax);
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 处理退货批次
	 * 
	 * @param batchCode
	 * @param productId
	 * @param stockType
	 * @param stockArea
	 * @param outCount
	 * @param outPrice
	 * @param remark
	 * @param code
	 * @param userId
	 * @param productStockId
	 * @param type
	 * @param createDatetime
	 * @param balanceMode
	 * @throws Exception
	 */
	private void dealBuyReturnBatch(String batchCode, int productId,
			int stockType, int stockArea, int outCount, Float outPrice,
			String remark, String code, int userId, int productStockId,
			int type, String createDatetime, int balanceMode) throws Exception {
		// Takes outCount units out of one named batch: checks that it exists with enough units,
		// decrements or deletes it, logs it, recomputes averages at the return price and writes
		// the stock card.
		PreparedStatement ps = null;
		ResultSet rs = null;
		int batchCount = 0;
		int batchId = 0;
		Float tax = 0.0f;
		int supplierId = 0;
		try {
			StringBuilder countSql = new StringBuilder();
			countSql
					.append("select id,batch_count,tax,supplier_id from stock_batch where code=?");
			countSql.append(" and product_id=" + productId);
			countSql.append(" and stock_type=" + stockType + " and stock_area="
					+ stockArea);
			ps = conn.prepareStatement(countSql.toString());
			ps.setString(1, batchCode);
			rs = ps.executeQuery();
			// Only the first row is used; tax and supplier then come from that batch, not from the
			// caller.
			if (rs.next()) {
				batchId = rs.getInt("id");
				batchCount = rs.getInt("batch_count");
				tax = rs.getFloat("tax");
				supplierId = rs.getInt("supplier_id");
			}
			rs.close();
			ps.close();

			// batchId of 0 means no row matched. Example: a batch of 5 with outCount 6 throws
			// before anything has been changed.
			if (batchCount < outCount || batchId == 0) {
				throw new RuntimeException("批次数据异常，退货数量大于批次数量或者批次不存在");
			}

			StringBuilder updateSql = new StringBuilder();
			// The check above guarantees exactly one of these two statements is built: a partial
			// return decrements, a full one deletes.
			if (batchCount > outCount) {
				updateSql.append("update stock_batch set ");
				updateSql.append(" batch_count = batch_count-" + outCount);
				updateSql.append(" where id=" + batchId);
			}
			// 批次数量全部退出时删除批次
			if (batchCount == outCount) {
				updateSql.append("delete from stock_batch where id=" + batchId);
			}

			ps = conn.prepareStatement(updateSql.toString());
			ps.executeUpdate();

			// 添加批次操作流水表记录
			insertStockBatchLog(batchCode, productId, stockArea, outPrice,
					outCount, code, userId, remark, stockType, supplierId, tax,
					createDatetime);

			// 处理无税价要根据含税价和税点除出
			Float averagePrice = calAveragePrice(productId, -outCount, outPrice);
			// The no-tax price of the returned units is outPrice divided by 1 + the batch tax.
			Float noTaxAveragePrice = calNoTaxAveragePrice(productId, -outCount,
					Arith.div(outPrice, (1 + tax)));
			// This path tests the no-tax average for zero, while the sale and loss paths test the
			// tax-inclusive one; on zero only the finance sums are cleared.
			if (noTaxAveragePrice != 0) {
				updateProductPrice(productId, averagePrice);
				updateFinanceProductPrice(productId, noTaxAveragePrice,
						averagePrice);
			} else {
				updateFinanceProductTotalPrice(productId, 0f, 0f);
			}

			// 添加财务进销存记录表
			addFinanceStockCard(stockType, stockArea, productStockId, code,
					type, createDatetime, outCount, noTaxAveragePrice, Arith
							.div(outPrice, 1 + tax), tax, productId, batchCode,
					balanceMode, supplierId);
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 处理销售出库批次
	 */
	private void dealSaleOutBatch(int productId, int userId, int stockType,
			int stockArea, int outCount, String remark, int userOrderId,
			String code, int productStockId, int type, String createDatetime,
			int balanceMode, int productLineId, int financeSellId,
			List<UserOrderProductSplitHistoryBean> productList,
			List<UserOrderProductSplitHistoryBean> presentList)
			throws Exception {
		// Takes outCount units from batches in the same order as dealSaleOutStockBatch and splits
		// each batch slice over the order's product lines of this product (data type 0) and then
		// its present lines (data type 1), drawing counts down on the caller's lists. It does not
		// recompute averages and books nothing once the batches run out.
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql
					.append("select *, left(code,1) as codeType,supplier_id from stock_batch");
			sql.append(" where product_id=" + productId + " and stock_type="
					+ stockType);
			sql.append(" and stock_area=" + stockArea);
			sql.append(" order by FIELD(codeType,'Q') Desc, create_datetime asc");
			ps = conn.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			int stockOutCount = 0;
			int batchCount = 0;
			String batchCode = null;
			float tax = 0;
			int supplierId = 0;

			while (rs.next()) {
				stockOutCount = 0;
				batchCount = rs.getInt("batch_count");
				if (outCount >= batchCount) {
					stockOutCount = batchCount;
					outCount -= batchCount;
					deleteStockBatch(rs.getInt("id"));
				} else {
					stockOutCount = outCount;
					outCount = 0;
					updateStockBatch(stockOutCount, rs.getInt("id"));
				}
				batchCode = rs.getString("code");
				tax = rs.getFloat("tax");
				supplierId = rs.getInt("supplier_id");
				insertStockBatchLog(batchCode, productId, stockArea, rs
						.getFloat("price"), stockOutCount, code, userId, remark,
						stockType, supplierId, tax, createDatetime);

				// 处理财务销售记录
				int sellCount = stockOutCount;

				// Only the first product line with this product is used per batch slice; its count
				// is reduced and the line is removed once it reaches 0, so the next slice moves on
				// to the following line.
				Iterator<UserOrderProductSplitHistoryBean> iter = productList
						.iterator();
				while (iter.hasNext()) {
					UserOrderProductSplitHistoryBean p = iter.next();
					if (p.getProductId() != productId) {
						continue;
					} else if (p.getProductId() == productId) {
						FinanceSellProductBean sell = new FinanceSellProductBean();
						sell.setFinanceSellId(financeSellId);
						sell.setOrderId(userOrderId);
						sell.setProductId(p.getProductId());
						sell.setPrice(p.getPrice());
						sell.setPrice5(p.getPrice5());
						sell.setDprice(p.getDprice());
						sell.setNotaxPrice(p.getNotaxPrice());
						sell.setParentId1(p.getProductParentId1());
						sell.setParentId2(p.getProductParentId2());
						sell.setParentId3(p.getProductParentId3());
						sell.setProductLine(productLineId);
						sell.setDataType(0);
						sell.setBalanceMode(balanceMode);
						// Example: a line of 3 and a slice of 5 books 3, empties and removes the
						// line, and leaves 2 of the slice for the present lines.
						if (p.getCount() >= sellCount) {
							sell.setBuyCount(sellCount);
							p.setCount(p.getCount() - sellCount);
						} else {
							sell.setBuyCount(p.getCount());
							p.setCount(0);
						}
						sell.setSupplierId(supplierId);
						sell.setTax(tax);
						sell.setCreateDatetime(createDatetime);

						addFinanceSellProduct(Arrays.asList(sell));

						sellCount -= sell.getBuyCount();

						if (p.getCount() <= 0) {
							iter.remove();
						}
						break;
					}
				}
				Iterator<UserOrderProductSplitHistoryBean> iter1 = presentList
						.iterator();
				// Present lines are tried only while part of the slice is still unassigned, and
				// again only the first matching line takes part; whatever remains after both lists
				// gets no sale row.
				while (sellCount > 0 && iter1.hasNext()) {
					UserOrderProductSplitHistoryBean p = iter1.next();
					if (p.getProductId() != productId) {
						continue;
					} else if (p.getProductId() == productId) {
						FinanceSellProductBean sell = new FinanceSellProductBean();
						sell.setFinanceSellId(financeSellId);
						sell.setOrderId(userOrderId);
						sell.setProductId(p.getProductId());
						sell.setPrice(p.getPrice());
						sell.setPrice5(p.getPrice5());
						sell.setDprice(p.getDprice());
						sell.setNotaxPrice(p.getNotaxPrice());
						sell.setParentId1(p.getProductParentId1());
						sell.setParentId2(p.getProductParentId2());
						sell.setParentId3(p.getProductParentId3());
						sell.setProductLine(productLineId);
						sell.setDataType(1);
						sell.setBalanceMode(balanceMode);
						if (p.getCount() >= sellCount) {
							sell.setBuyCount(sellCount);
							p.setCount(p.getCount() - sellCount);
						} else {
							sell.setBuyCount(p.getCount());
							p.setCount(0);
						}
						sell.setSupplierId(supplierId);
						sell.setTax(tax);
						sell.setCreateDatetime(createDatetime);

						addFinanceSellProduct(Arrays.asList(sell));

						sellCount -= sell.getBuyCount();

						if (p.getCount() <= 0) {
							iter1.remove();
						}
						break;
					}
				}

				// 更新财务商品表的均价
				FinanceProductBean fProduct = getFinanceProduct(productId);
				// Passing the current averages back leaves the prices unchanged and only rebuilds
				// the sums from the already reduced stock_batch count.
				updateFinanceProductPrice(productId, fProduct.getNotaxPrice(),
						fProduct.getPrice());
				// 添加财务进销存记录表
				addFinanceStockCard(stockType, stockArea, productStockId, code,
						type, createDatetime, stockOutCount, fProduct
								.getNotaxPrice(), Arith.div(fProduct
								.getPrice(), 1 + tax), tax, productId,
						batchCode, balanceMode, supplierId);

				if (outCount == 0) {
					break;
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 仓库的调拨出库处理<br>
	 * 处理批次，批次操作流水表，商品均价，财务进出存表的数据<br>
	 * 出库可能会删除批次记录
	 * 
	 * @param exchangeCode
	 * @param stockBatchId
	 * @param exchangeOutCount
	 * @param stockBatchCount
	 * @param stockType
	 * @param stockArea
	 * @param stockBatchCode
	 * @param productId
	 * @param userId
	 * @param stockBatchPrice
	 * @param createDate
	 * @param tax
	 * @param productStockId
	 * @param balanceMode
	 * @param supplierId
	 * @return 实际出库数量
	 * @throws Exception
	 */
	public int dealStockExchangeOut(String exchangeCode, int stockBatchId,
			int exchangeOutCount, int stockBatchCount, int stockType,
			int stockArea, String stockBatchCode, int productId, int userId,
			float stockBatchPrice, String createDate, float tax,
			int productStockId, int balanceMode, int supplierId)
			throws Exception {
		// Moves stock out of a batch the caller already looked up: the batch is deleted when the
		// requested count covers stockBatchCount, otherwise decremented. Example: asking 12 from a
		// batch of 10 deletes it and returns 10, leaving the caller to take the other 2 elsewhere.
		int count = 0;
		if (exchangeOutCount >= stockBatchCount) {
			deleteStockBatch(stockBatchId);
			count = stockBatchCount;
		} else {
			updateStockBatch(exchangeOutCount, stockBatchId);
			count = exchangeOutCount;
		}
		// 根据传入的参数添加批次操作流水表记录
		insertStockBatchLog(stockBatchCode, productId, stockArea,
				stockBatchPrice, count, exchangeCode, userId, "调拨出库",
				stockType, supplierId, tax, createDate);

		// 获取商品均价
		float price5 = getProductAveragePrice(productId);
		// Nothing is recomputed for a transfer: finance_product takes product.price5 as its price
		// and keeps its own no-tax average, and only the sums follow the new stock count.
		float notaxPrice = getFinanceProduct(productId).getNotaxPrice();
		// 更新财务商品均价
		updateFinanceProductPrice(productId, notaxPrice, price5);

		// 添加财务进出存记录
		addFinanceStockCard(stockType, stockArea, productStockId, exchangeCode,
				FinanceStockCardBean.CARDTYPE_STOCKEXCHANGEOUT, createDate,
				count, notaxPrice, notaxPrice, tax, productId, stockBatchCode,
				balanceMode, supplierId);

		return count;
	}

	/**
	 * 获取商品的均价
	 * 
	 * @param productId
	 * @return
	 * @throws SQLException
	 */
	private Float getProductAveragePrice(int productId) throws SQLException {
		// Reads price5 from product, or 0 when the id is unknown; closing the statement also
		// closes its result set under JDBC rules.
		StringBuilder sql = new StringBuilder();
		sql.append("select price5 from product where id=" + productId);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			if (rs.next())
				return rs.getFloat("price5");
			else
				return 0f;
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 仓库的调拨入库处理<br>
	 * 根据传入的参数添加批次和批次操作流水表记录<br>
	 * 并且更新财务商品均价 <br>
	 * 最后添加财务进出存表记录<br>
	 * 
	 * @throws Exception
	 */
	public void dealStockExchangeIn(int exchangeOutCount, int outStockType,
			int outStockArea, int inStockType, int inStockArea,
			int productStokIdIn, int productId, String stockBatchCode,
			float stockPrice, String code, float tax, int userId,
			int balanceMode, float notaxPrice, int supplierId) throws Exception {
		// A transfer from STOCKTYPE_CHECK into STOCKTYPE_BACK gets an X appended to the batch
		// code. This happens when no transfer-in stock card with STOCKTYPE_QUALIFIED exists yet for
		// this product and code.
		boolean isNeedAppendX = false;
		// 调拨的时候添加批次，批次数量为正
		if (inStockType == ProductStockBean.STOCKTYPE_BACK
				&& outStockType == ProductStockBean.STOCKTYPE_CHECK) {
			// 添加调拨入库财务进出存记录时判断是否已经存在此记录，否则需要添加X
			int id = getFinanceStockCard(productId, stockBatchCode,
					ProductStockBean.STOCKTYPE_QUALIFIED,
					FinanceStockCardBean.CARDTYPE_STOCKEXCHANGEIN);
			// No transfer-in card under STOCKTYPE_QUALIFIED for this product and batch code means
			// the X variant is used.
			if (id <= 0) {
				isNeedAppendX = true;
			}
		}
		// 保存原有的批次的code，以便查询批次创建时间时使用
		String oldBatchCode = stockBatchCode;
		// 如果属于基于在库检测库导入返修品库的，批次需要以X结尾
		if (isNeedAppendX) {
			// The suffixed code is used for the batch lookup, insert, log and card, while
			// oldBatchCode is kept for the creation-time lookup.
			stockBatchCode += "X";
		}

		// 判断stockBatch表中是否有该记录，有则修改，没有则添加
		int stockBatchId = getStockBatch(productId, stockBatchCode, inStockType,
				inStockArea);
		// An existing batch in the target type and area gains the transferred count; the count is
		// negated because updateStockBatch subtracts its argument.
		if (stockBatchId > 0) {// 存在则修改
			updateStockBatch(exchangeOutCount * (-1), stockBatchId);
		} else {
			// 根据老批次的code查询实际老批次的创建时间
			String batchTime = getStockBatchCreateDateTime(oldBatchCode,
					productId);
			// 不存在则添加
			insertStockBatch(stockBatchCode, productId, stockPrice,
					exchangeOutCount, 0, inStockArea, inStockType,
					productStokIdIn, batchTime, tax, notaxPrice, supplierId);
		}
		// The log and card use the current time; only a newly inserted batch carries the source
		// batch's original creation time.
		String nowTime = DateUtil.getNow();
		// 添加批次操作流水表记录
		insertStockBatchLog(stockBatchCode, productId, inStockArea, stockPrice,
				exchangeOutCount, code, userId, "调拨入库", inStockType,
				supplierId, tax, nowTime);

		// 获取商品均价
		float price5 = getProductAveragePrice(productId);
		// As in dealStockExchangeOut, the existing averages are written back unchanged and only
		// the sums are rebuilt with the larger stock count.
		float noTaxAveragePrice = getFinanceProduct(productId).getNotaxPrice();
		// 更新财务商品均价
		updateFinanceProductPrice(productId, noTaxAveragePrice, price5);

		// 添加财务进出存记录
		addFinanceStockCard(inStockType, inStockArea, productStokIdIn, code,
				FinanceStockCardBean.CARDTYPE_STOCKEXCHANGEIN, nowTime,
				exchangeOutCount, noTaxAveragePrice, noTaxAveragePrice, tax, productId,
				stockBatchCode, balanceMode, supplierId);
	}

	/**
	 * 根据批次编号查询是否存在该财务进出存记录
	 * 
	 * @param productId
	 * @param stockBatchCode
	 * @param stockType
	 * @param cardType
	 * @return
	 * @throws Exception
	 */
	public int getFinanceStockCard(int productId, String stockBatchCode,
			int stockType, int cardType) throws Exception {
		// Returns the id of the first matching card, or 0 when none exists; dealStockExchangeIn
		// treats 0 or less as the signal to add the X suffix.
		int id = 0;
		StringBuilder sql = new StringBuilder();
		sql
				.append("select id from finance_stock_card where stock_type=? and product_id=? and card_type=? and stock_batch_code=?");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setInt(1, stockType);
			ps.setInt(2, productId);
			ps.setInt(3, cardType);
			ps.setString(4, stockBatchCode);
			rs = ps.executeQuery();
			if (rs.next()) {
				id = rs.getInt("id");
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
		return id;
	}

	/**
	 * 调拨入库时，根据批次的code和商品ID查找批次的原始创建时间
	 * 
	 * @param batchCode
	 * @param productId
	 * @return
	 * @throws Exception
	 */
	private String getStockBatchCreateDateTime(String batchCode, int productId)
			throws Exception {
		// Chooses where a batch's original time comes from by the code's prefix and falls back to
		// the current time when that source yields nothing.
		String batchTime = null;
		// R codes are looked up as stock_batch_log.code, J codes as batch_code for this product,
		// and Q codes as batch_code with the remark string that dealBs and dealBy write.
		if (batchCode.startsWith("R")) {
			batchTime = getStockBatchLogCreateTime("code = ?", batchCode);
		} else if (batchCode.startsWith("J")) {
			batchTime = getStockBatchLogCreateTime(
					"batch_code = ? and product_id = ?", batchCode, productId);
		} else if (batchCode.startsWith("Q")) {
			batchTime = getStockBatchLogCreateTime(
					"batch_code = ? and remark = '报损报溢'", batchCode);
		} else if (batchCode.startsWith("BY")) {
			// BY codes take the time of the first stock_card row carrying that code.
			batchTime = getStockCardCreateTime(batchCode);
		} else if (batchCode.startsWith("S") || batchCode.startsWith("X")
				|| batchCode.startsWith("C")) {
			// S and X codes built by insertAfterSaleFinanceInfo contain their yyyyMMdd date; all
			// three prefixes go through DateUtil.getDateByCode, with the time fixed at 01:00:00.
			batchTime = DateUtil.getDateByCode(batchCode) + " 01:00:00";
		}
		// A blank result, from no matching row or a prefix not listed above, becomes the current
		// time in yyyy-MM-dd HH:mm:ss.
		if (StringUtils.isBlank(batchTime)) {
			batchTime = dateFormat.format(new Date());
		}
		return batchTime;
	}

	/**
	 * 根据单号查询进销存记录时间
	 * 
	 * @param batchCode
	 * @return
	 * @throws Exception
	 */
	private String getStockCardCreateTime(String batchCode) throws Exception {
		// Returns null when no stock_card row has this code; limit 1 without ordering takes
		// whichever row comes first.
		String createTime = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select create_datetime from stock_card where code = ? limit 1";
			ps = conn.prepareStatement(sql);
			ps.setString(1, batchCode);
			rs = ps.executeQuery();
			if (rs.next()) {
				createTime = rs.getString("create_datetime");
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		return createTime;
	}

	/**
	 * 根据单号或者商品ID查询批次操作流水记录的时间
	 * 
	 * @param query
	 * @return
	 * @throws Exception
	 */
	private String getStockBatchLogCreateTime(String query) throws Exception {
		// Form with no bound parameters, for a condition that contains no placeholders.
		return getStockBatchLogCreateTime(query, new Object[0]);
	}

	/**
	 * query is inserted as SQL text after where, and params are bound to its placeholders in
	 * order, so their number must equal the number of question marks in query.
	 */
	private String getStockBatchLogCreateTime(String query, Object... params)
			throws Exception {
		String createTime = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("select create_datetime from stock_batch_log where ")
					.append(query).append(" limit 1");
			ps = conn.prepareStatement(sql.toString());
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			rs = ps.executeQuery();
			if (rs.next()) {
				createTime = rs.getString("create_datetime");
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}

		return createTime;
	}

	/**
	 * 根据相关信息添加批次
	 * 
	 * @param code
	 * @param productId
	 * @param price
	 * @param batchCount
	 * @param batchLockCount
	 * @param stockArea
	 * @param stockType
	 * @param productStockId
	 * @param createDateTime
	 * @param tax
	 * @param notaxPrice
	 * @param supplierId
	 * @throws Exception
	 */
	private void insertStockBatch(String code, int productId, float price,
			int batchCount, int batchLockCount, int stockArea, int stockType,
			int productStockId, String createDateTime, float tax,
			float notaxPrice, int supplierId) throws Exception {
		// Inserts a stock_batch row with the given values and makes no check for an existing batch
		// of the same code; dealStockExchangeIn checks with getStockBatch before calling it.
		StringBuilder sql = new StringBuilder();
		sql.append("insert into stock_batch(");
		sql
				.append("code,product_id,price,batch_count,stock_area,stock_type,product_stock_id,");
		sql
				.append("create_datetime,tax,notax_price,supplier_id)");
		sql.append(" values(?,?,?,?,?,?,?,?,?,?,?)");
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, code);
			ps.setInt(2, productId);
			ps.setFloat(3, price);
			ps.setInt(4, batchCount);
			ps.setInt(5, stockArea);
			ps.setInt(6, stockType);
			ps.setInt(7, productStockId);
			ps.setString(8, createDateTime);
			ps.setFloat(9, tax);
			ps.setFloat(10, notaxPrice);
			ps.setInt(11, supplierId);
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}

	}

	/**
	 * 根据批次code，商品ID，仓库类型和库房查询批次id
	 * 
	 * @param productId
	 * @param stockBatchCode
	 * @param stockType
	 * @param stockArea
	 * @return
	 * @throws Exception
	 */
	private int getStockBatch(int productId, String stockBatchCode,
			int stockType, int stockArea) throws Exception {
		// Returns the batch id or 0; stockArea is bound before stockType to follow the column
		// order of the SQL.
		int stockBatchId = 0;
		StringBuilder sql = new StringBuilder();
		sql
				.append("select id from stock_batch where code=? and product_id=? and stock_area=? and stock_type=?");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, stockBatchCode);
			ps.setInt(2, productId);
			ps.setInt(3, stockArea);
			ps.setInt(4, stockType);
			rs = ps.executeQuery();
			if (rs.next()) {
				stockBatchId = rs.getInt("id");
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
		return stockBatchId;
	}

	/**
	 * 更新批次的批次数量
	 * 
	 * @param stockOutCount
	 * @param id
	 * @throws SQLException
	 */
	public void updateStockBatch(int stockOutCount, int id) throws SQLException {
		// Subtracts stockOutCount, written into the SQL as a number, from the batch's count, so a
		// negative argument raises the count, as dealStockExchangeIn uses it. Callers switch to
		// deleteStockBatch when the whole count leaves.
		StringBuilder sql = new StringBuilder();
		sql.append("update stock_batch set batch_count=batch_count-"
				+ stockOutCount + " where id=" + id);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 删除批次
	 * 
	 * @param id
	 * @throws SQLException
	 */
	public void deleteStockBatch(int id) throws SQLException {
		// Removes the batch row; the movement itself survives only in stock_batch_log and in the
		// stock card the caller writes next.
		StringBuilder sql = new StringBuilder();
		sql.append("delete from stock_batch where id=" + id);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 报损
	 * 
	 * @param productId
	 * @param price
	 * @param notaxPrice
	 * @param stockArea
	 * @param stockType
	 * @param outCount
	 * @param code
	 * @param userId
	 * @param productStockId
	 * @throws Exception
	 */
	public void dealBs(int productId, float price, float notaxPrice,
			int stockArea, int stockType, int outCount, String code,
			int userId, int productStockId) throws Exception {
		// 获取商品的所有批次记录
		List<Map<String, Object>> stockBatchList = getStockBachList(productId,
				stockType, stockArea);

		// 获取商品的销售性质
		int saleType = getSaleTypeByProductId(productId);

		// Batches come lowest id first from getStockBachList; each is used up or decremented in
		// turn with its own log row, average update, stock card and, for sale type 4, sell-agent
		// line, until outCount is covered.
		if (stockBatchList != null && stockBatchList.size() > 0) {
			for (Map<String, Object> map : stockBatchList) {
				// 获得批次中商品数量
				int batchCount = Integer
						.parseInt(map.get("batchCount").toString());

				// A batch is deleted when at least its count is needed, as in the other outflows;
				// otherwise it is decremented.
				int count = 0;
				// 处理批次 以及批次操作流水表
				if (outCount >= batchCount) {
					// 删除批次
					deleteStockBatch(Integer.parseInt(map.get("stockBatchId")
							.toString()));
					// Example: owing 7 against batches of 3 and 10 takes 3 and deletes the first,
					// then takes 4 from the second, which keeps 6.
					count = batchCount;
				} else {
					// 更新批次
					updateStockBatch(outCount, Integer.parseInt(map.get(
							"stockBatchId").toString()));
					count = outCount;
				}
				// 添加批次操作流水表记录
				insertStockBatchLog(map.get("stockBatchCode").toString(),
						productId, stockArea, Float.parseFloat(map.get(
								"batchPrice").toString()), count, code,
						userId, "报损报溢", stockType, Integer.parseInt(map.get(
								"supplierId").toString()), Float
								.parseFloat(map.get("tax").toString()),
						dateFormat.format(new Date()));

				// 重新计算均价
				float price5 = calAveragePrice(productId, -1 * count, price);
				float noTaxAveragePrice = calNoTaxAveragePrice(productId,
						-1 * count, notaxPrice);

				// Averages are recomputed at the caller's price and notaxPrice, not at the batch's
				// own price; on a zero average only the finance sums are cleared.
				if (price5 != 0) {
					updateProductPrice(productId, price5);
					updateFinanceProductPrice(productId, noTaxAveragePrice,
							price5);
				} else {
					updateFinanceProductTotalPrice(productId, 0f, 0f);
				}

				// 添加财务进出存记录
				addFinanceStockCard(stockType, stockArea, productStockId, code,
						FinanceStockCardBean.CARDTYPE_LOSE, dateFormat
								.format(new Date()), count, noTaxAveragePrice,
						notaxPrice, Float
								.parseFloat(map.get("tax").toString()),
						productId, map.get("stockBatchCode").toString(),
						saleType, Integer.parseInt(map.get("supplierId")
								.toString()));

				// 代销商品记录代销入库单
				SellAgentBuyStockin sellOrder = null;
				// Sale type 4 books each slice onto one sell_agent_buy_stockin header found or
				// created by the loss code, with type 2 and order id -1; the header is looked up
				// again for every slice, so later slices find the one the first slice created.
				if (saleType == 4) {
					sellOrder = new SellAgentBuyStockin();
					sellOrder.setOutSideCode(code);
					sellOrder = getSellAgentBuyStockinByOrderCode(sellOrder);
					if (sellOrder.getId() == null) {
						sellOrder.setId(UuidUtil.generateUuid());
						sellOrder.setCode(getNextSellAgentCode());
						sellOrder.setType(2);
						// 报损报溢的只有一个商品，并且未与订单关联，故订单ID不使用
						sellOrder.setOrderId(-1);
						insertSellAgentBuyStockin(sellOrder.getId(), sellOrder
								.getCode(), sellOrder.getOutSideCode(),
								sellOrder.getType(), DateUtil.getNow(),
								sellOrder.getOrderId());
					}
					// Line money is the current supplier catalogue price times the slice count,
					// and it is added to the header's running money.
					String productCode = getProductCodeById(productId);
					double productPrice = getPriceByProductId(productId);
					double productMoney = productPrice * count;
					insertSellAgentBuyStockinProduct(UuidUtil.generateUuid(),
							sellOrder.getId(), productId, productCode, count,
							productMoney, productPrice, Integer.parseInt(map
									.get("supplierId").toString()), map.get(
									"stockBatchCode").toString(),
							getProductLineIdByProductId(productId));
					sellOrder.setMoney(sellOrder.getMoney() + productMoney);
					updateSellAgentBuyStockinMoney(sellOrder);
				}

				// count is what this batch supplied; once nothing is owed the loop stops and later
				// batches stay untouched.
				outCount = outCount - count;
				if (outCount <= 0) {
					break;
				}
			}
		}
		// Reached when there were no batches or they did not cover outCount; outCount is then the
		// uncovered remainder, or the full request when the list was empty.
		if (stockBatchList == null || stockBatchList.size() == 0 || outCount > 0) {
			// 重新计算均价
			float price5 = calAveragePrice(productId, -1 * outCount, price);
			// Without batches, or for what the batches could not cover, the averages and the card
			// are still written at the caller's price, but stock_batch and the batch log are not
			// changed. Supplier and tax come from the last purchase, or 0 and 0 when there is none.
			float noTaxAveragePrice = calNoTaxAveragePrice(productId,
					-1 * outCount, notaxPrice);

			if (price5 != 0) {
				updateProductPrice(productId, price5);
				updateFinanceProductPrice(productId, noTaxAveragePrice, price5);
			} else {
				updateFinanceProductTotalPrice(productId, 0f, 0f);
			}

			// 没有批次记录时，获取最后一次采购入库的供应商ID和税点
			Map<String, Object> lastBuyStockinInfo = getLastBuyStockinInfo(productId);
			// The map values may be Integer or Float, so they are turned into text and parsed,
			// which accepts both.
			float tax = Float.valueOf("" + lastBuyStockinInfo.get("tax"));
			int supplierId = Integer.valueOf(""
					+ lastBuyStockinInfo.get("supplierId"));

			// The card for the uncovered part carries an empty batch code.
			String stockBatchCode = "";

			// 添加财务进出存记录
			addFinanceStockCard(stockType, stockArea, productStockId, code,
					FinanceStockCardBean.CARDTYPE_LOSE, dateFormat
							.format(new Date()), outCount, noTaxAveragePrice,
					notaxPrice, tax, productId, stockBatchCode, saleType,
					supplierId);

			// 代销商品记录代销入库单
			SellAgentBuyStockin sellOrder = null;
			if (saleType == 4) {
				sellOrder = new SellAgentBuyStockin();
				sellOrder.setOutSideCode(code);
				sellOrder = getSellAgentBuyStockinByOrderCode(sellOrder);
				if (sellOrder.getId() == null) {
					sellOrder.setId(UuidUtil.generateUuid());
					sellOrder.setCode(getNextSellAgentCode());
					sellOrder.setType(2);
					// 报损报溢的只有一个商品，并且未与订单关联，故订单ID不使用
					sellOrder.setOrderId(-1);
					insertSellAgentBuyStockin(sellOrder.getId(), sellOrder
							.getCode(), sellOrder.getOutSideCode(), sellOrder
							.getType(), DateUtil.getNow(), sellOrder
							.getOrderId());
				}
				String productCode = getProductCodeById(productId);
				double productPrice = getPriceByProductId(productId);
				double productMoney = productPrice * outCount;
				insertSellAgentBuyStockinProduct(UuidUtil.generateUuid(),
						sellOrder.getId(), productId, productCode, outCount,
						productMoney, productPrice, supplierId, "",
						getProductLineIdByProductId(productId));
				sellOrder.setMoney(sellOrder.getMoney() + productMoney);
				updateSellAgentBuyStockinMoney(sellOrder);
			}
		}
	}

	/**
	 * 报溢
	 * 
	 * @param productId
	 * @param price
	 * @param notaxPrice
	 * @param inCount
	 * @param stockArea
	 * @param stockType
	 * @param productStockId
	 * @param batchCode
	 * @param code
	 * @param userId
	 * @throws Exception
	 */
	public void dealBy(int productId, float price, float notaxPrice,
			int inCount, int stockArea, int stockType, int productStockId,
			String batchCode, String code, int userId) throws Exception {
		// 获取商品的销售性质
		int saleType = getSaleTypeByProductId(productId);

		// 获取最后一次采购入库的供应商ID和税点
		Map<String, Object> lastBuyStockinInfo = getLastBuyStockinInfo(productId);

		// 重新计算均价
		float averagePrice = calAveragePrice(productId, inCount, price);
		// Overflow: both averages are recomputed as an inflow of inCount units at the caller's
		// prices, and the new batch is then inserted at those new averages rather than at the
		// caller's price, with tax and supplier from the last purchase stock-in, or 0 when there
		// is none, whatever batches with this code already exist.
		float noTaxAveragePrice = calNoTaxAveragePrice(productId, inCount,
				notaxPrice);

		updateProductPrice(productId, averagePrice);

		// This runs before the batch insert below, so the count_sum and sums it stores are read
		// from stock_batch without the inCount units, while the stock card at the end sees them.
		updateFinanceProductPrice(productId, noTaxAveragePrice, averagePrice);

		// 添加批次
		insertStockBatch(batchCode, productId, averagePrice, inCount, 0,
				stockArea, stockType, productStockId,
				dateFormat.format(new Date()), Float.valueOf(""
						+ lastBuyStockinInfo.get("tax")), noTaxAveragePrice,
				Integer.valueOf("" + lastBuyStockinInfo.get("supplierId")));

		// 添加批次操作流水表记录
		insertStockBatchLog(batchCode, productId, stockArea, averagePrice,
				inCount, code, userId, "报损报溢", stockType, Integer
						.valueOf("" + lastBuyStockinInfo.get("supplierId")),
				Float.valueOf("" + lastBuyStockinInfo.get("tax")),
				dateFormat.format(new Date()));

		// 添加财务进出存记录
		addFinanceStockCard(stockType, stockArea, productStockId, code,
				FinanceStockCardBean.CARDTYPE_GET, dateFormat
						.format(new Date()), inCount, noTaxAveragePrice,
				notaxPrice, Float.valueOf("" + lastBuyStockinInfo.get("tax")),
				productId, batchCode, saleType, Integer.valueOf(""
						+ lastBuyStockinInfo.get("supplierId")));
	}

	/**
	 * Returns the shared connection; getSaleType and getStockBachList prepare their statements
	 * through it.
	 */
	public Connection getConn() {
		return conn;
	}

	/**
	 * Sets the connection every method uses; it must be called before anything else, and it can be
	 * swapped between operations because no statement is cached.
	 */
	public void setConn(Connection conn) {
		this.conn = conn;
	}

	/**
	 * 获取商品的销售性质
	 * 
	 * @param productId
	 * @return 销售性质，不存在时为0
	 * @throws Exception
	 */
	public int getSaleTypeByProductId(int productId) throws Exception {
		// Returns the type of the first product_sell_property row for the product, or 0 when there
		// is none; dealBs and dealBy compare it with 4 for the sell-agent path.
		StringBuilder sql = new StringBuilder();
		sql.append("select type from product_sell_property where product_id="
				+ productId);
		int saleType = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			if (rs.next()) {
				saleType = rs.getInt("type");
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		return saleType;
	}

	/**
	 * 获取商品的销售性质
	 * 
	 * @param productIdList
	 * @return key:productId, value:type
	 * @throws SQLException
	 */
	public Map<Integer, Integer> getSaleType(Set<Integer> productIdList)
			throws SQLException {
		// Maps product id to sale type for the ids in the set; ids without a row are absent from
		// the map. The ids are joined into the IN list, so an empty set leaves the list empty and
		// the statement cannot run.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT t.product_id,t.type");
		sql.append(" FROM product_sell_property t");
		sql.append(" WHERE t.product_id in (").append(
				StringUtils.join(productIdList, ",")).append(")");

		ResultSet rs = null;
		PreparedStatement ps = null;
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		try {
			ps = getConn().prepareStatement(sql.toString());
			rs = ps.executeQuery();
			while (rs.next()) {
				map.put(rs.getInt("product_id"), rs.getInt("type"));
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		return map;
	}

	/**
	 * 检索商品所属的一级毛利、一二三级目录编号<br>
	 * 检索不到的商品不会放到集合中
	 * 
	 * @param productIdList
	 * @return key: productId value: productLineId,parentId1,parentId2,parentId3
	 * @throws SQLException
	 */
	public Map<Integer, String> getProductLineId(Set<Integer> productIdList)
			throws SQLException {
		// Each value is the line id and the three parent ids joined by commas, for example
		// 3,12,45,0; a product matching two catalog rows keeps whichever row the database returns
		// last. Products without a line are absent, and the set must not be empty for the same IN
		// list reason as in getSaleType.
		StringBuilder sql = new StringBuilder(
				"SELECT fplc.product_line_id,p.id,p.parent_id1,p.parent_id2");
		sql
				.append(",p.parent_id3 FROM product p JOIN finance_product_line_catalog fplc ");
		sql
				.append("ON (p.parent_id1 = fplc.catalog_id or p.parent_id2 = fplc.catalog_id)");
		sql.append(" where p.id in(").append(
				StringUtils.join(productIdList, ",")).append(")");
		PreparedStatement ps = null;
		ResultSet rs = null;
		Map<Integer, String> map = new HashMap<Integer, String>();
		try {
			ps = conn.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			while (rs.next()) {
				map.put(rs.getInt("id"), rs.getString("product_line_id")
						+ "," + rs.getString("parent_id1") + ","
						+ rs.getString("parent_id2") + ","
						+ rs.getString("parent_id3"));
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
		return map;
	}

	/**
	 * 插入配货流水表
	 * 
	 * @param orderId
	 * @param orderCode
	 * @param orderPrice
	 * @param orderCreateDatetime
	 * @param balanceStatus
	 * @param stockoutDatetime
	 * @param balanceCheck
	 * @param packagenum
	 * @param buyMode
	 * @param balanceType
	 * @param balanceArea
	 * @param orderName
	 * @param stockoutStatus
	 * @throws SQLException
	 */
	private void insertMailingBalance(int orderId, String orderCode,
			double orderPrice, String orderCreateDatetime, int balanceStatus,
			String stockoutDatetime, int balanceCheck, String packagenum,
			int buyMode, int balanceType, int balanceArea, String orderName,
			int stockoutStatus) throws SQLException {
		// Writes a mailing_balance row for one order; mailing cost, insure charge and auditing id
		// always start at 0, and dealFinanceMailingBalance passes a stockoutStatus of 2.
		PreparedStatement ps = null;
		StringBuilder sql = new StringBuilder();
		sql
				.append("insert into mailing_balance(order_id,order_code,price,balance_status,stockout_datetime,");
		sql
				.append("balance_check,packagenum,buy_mode,balance_type,balance_area,order_create_datetime,name,stockout_status,mailing_cost,insure_price_charge,mailing_balance_auditing_id)");
		sql.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setInt(1, orderId);
			ps.setString(2, orderCode);
			ps.setDouble(3, orderPrice);
			ps.setInt(4, balanceStatus);
			ps.setString(5, stockoutDatetime);
			ps.setInt(6, balanceCheck);
			ps.setString(7, packagenum);
			ps.setInt(8, buyMode);
			ps.setInt(9, balanceType);
			ps.setInt(10, balanceArea);
			ps.setString(11, orderCreateDatetime);
			ps.setString(12, orderName);
			ps.setInt(13, stockoutStatus);
			ps.setFloat(14, 0);
			ps.setFloat(15, 0);
			ps.setInt(16, 0);
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 插入财务配货流水表
	 * 
	 * @param orderId
	 * @param orderCode
	 * @param orderPrice
	 * @param balanceStatus
	 * @param stockoutDatetime
	 * @param balanceCheck
	 * @param packagenum
	 * @param buyMode
	 * @param balanceType
	 * @param balanceArea
	 * @param dataType
	 * @throws SQLException
	 */
	private void insertFinanceMailingBalance(int orderId, String orderCode,
			double orderPrice, int balanceStatus, String stockoutDatetime,
			int balanceCheck, String packagenum, int buyMode, int balanceType,
			int balanceArea, int dataType) throws SQLException {
		// Writes the matching finance_mailing_balance row with create_datetime set to now and
		// auditing id 0; unlike insertMailingBalance it carries dataType but not the order name or
		// order creation time.
		PreparedStatement ps = null;
		StringBuilder sql = new StringBuilder();
		sql
				.append("insert into finance_mailing_balance(order_id,order_code,order_price,balance_status,stockout_datetime,");
		sql
				.append("balance_check,packagenum,buy_mode,balance_type,balance_area,data_type,create_datetime,mailing_balance_auditing_id)");
		sql.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?)");
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setInt(1, orderId);
			ps.setString(2, orderCode);
			ps.setDouble(3, orderPrice);
			ps.setInt(4, balanceStatus);
			ps.setString(5, stockoutDatetime);
			ps.setInt(6, balanceCheck);
			ps.setString(7, packagenum);
			ps.setInt(8, buyMode);
			ps.setInt(9, balanceType);
			ps.setInt(10, balanceArea);
			ps.setInt(11, dataType);
			ps.setString(12, DateUtil.getNow());
			ps.setInt(13, 0);
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * 根据商品ID，库存类型ID和库房ID获取批次列表
	 * 
	 * @param productId
	 * @param stockType
	 * @param stockArea
	 * @return
	 * @throws Exception
	 */
	public List<Map<String, Object>> getStockBachList(int productId,
			int stockType, int stockArea) throws Exception {
		// Each batch becomes a map keyed stockBatchId, stockBatchCode, tax, batchCount,
		// batchPrice, notaxPrice and supplierId; dealBs reads these keys by name, so a rename here
		// needs the same change there. Batches come lowest id first, not in the Q-first order of
		// the sale paths.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		StringBuilder sql = new StringBuilder();
		sql
				.append("select id,code,tax,batch_count,price,notax_price,supplier_id from stock_batch where stock_area=? and stock_type=? and product_id=?");
		sql.append(" order by id asc");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = getConn().prepareStatement(sql.toString());
			ps.setInt(1, stockArea);
			ps.setInt(2, stockType);
			ps.setInt(3, productId);
			rs = ps.executeQuery();
			while (rs.next()) {
				// 组装批次数据
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("stockBatchId", rs.getInt("id"));
				map.put("stockBatchCode", rs.getString("code"));
				map.put("tax", rs.getFloat("tax"));
				map.put("batchCount", rs.getInt("batch_count"));
				map.put("batchPrice", rs.getFloat("price"));
				map.put("notaxPrice", rs.getFloat("notax_price"));
				map.put("supplierId", rs.getInt("supplier_id"));
				// 将数据添加到list中
				list.add(map);
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
		return list;
	}

	/**
	 * 处理售后入库批次
	 * 
	 * @throws Exception
	 */
	public void dealAfterSaleInStockBatch(int productId, int productLineId,
			int stockArea, int backStockArea, int stockType, int type,
			int outCount, int userOrderId, String orderCode,
			String afterSaleCode, int userId, String remark, int balanceMode,
			String createDatetime, int productStockId, int financeSellId,
			List<UserOrderProductSplitHistoryBean> productList,
			List<UserOrderProductSplitHistoryBean> presentList)
			throws Exception {
		// Public entry that forwards to dealAfterSaleInBatch; outCount here is the quantity coming
		// back into stock and is passed on as inCount.
		dealAfterSaleInBatch(productId, productLineId, userId, stockType,
				stockArea, backStockArea, outCount, remark, userOrderId,
				orderCode, afterSaleCode, productStockId, type, createDatetime,
				balanceMode, financeSellId, productList, presentList);
	}

	/**
	 * 处理售后入库
	 * 
	 * @param productId
	 * @param productLineId
	 * @param userId
	 * @param stockType
	 * @param stockArea
	 * @param backStockArea
	 * @param inCount
	 * @param remark
	 * @param userOrderId
	 * @param orderCode
	 * @param afterSaleCode
	 * @param productStockId
	 * @param type
	 * @throws Exception
	 */
	private void dealAfterSaleInBatch(int productId, int productLineId,
			int userId, int stockType, int stockArea, int backStockArea,
			int inCount, String remark, int userOrderId, String orderCode,
			String afterSaleCode, int productStockId, int type,
			String createDatetime, int balanceMode, int financeSellId,
			List<UserOrderProductSplitHistoryBean> productList,
			List<UserOrderProductSplitHistoryBean> presentList)
			throws Exception {
		// Restocks inCount units from a cancelled order or after-sale return: negative
		// finance_sell_product rows offset the original sale, and the units go back into a batch
		// in backStockArea, either the batch named in the original stock-out log or a new S or X
		// batch.
		PreparedStatement ps = null;
		ResultSet rs = null;
		// 操作标识：是售后的取消出库还是订单的取消出库
		boolean isAfterSaleStockin = type == FinanceStockCardBean.CARDTYPE_AFTERSALESCANCELSTOCKIN;
		// Data types written here are 4 for products and 5 for presents on an after-sale cancel, 2
		// and 3 otherwise; the present loops below read already returned counts with type 5 in
		// both cases, and the product loops with dataType.
		int dataType = isAfterSaleStockin ? 4 : 2;
		int presentDataType = isAfterSaleStockin ? 5 : 3;
		// Every sale row this method writes takes createDatetime as its time.
		String fspDateTime = createDatetime;

		try {
			// 获取原出库时对应批次号和批次价格
			List<StockBatchLogBean> stockBatchLogList = getStockBatchLogList(
					orderCode, productId);

			// 获取原出库时的销售价
			// 注意：售后单有可能出现取消订单的情况，此时订单虽然被取消，但是财务售后表对应有订单出库数据的记录
			FinanceSellProductBean fsp = getFinanceSellProduct(userOrderId,
					productId, 0, 1);
			// getFinanceSellProduct reads types 0 and 1, the original sale rows. When none exists,
			// the whole inCount is restocked at the finance averages into a new batch and no
			// negative sale row is written.
			if (fsp == null) {
				// 原出库财务记录不存在时直接取该商品的均价
				FinanceProductBean fProduct = getFinanceProduct(productId);
				Map<String, Object> lastBuyStockinInfo = getLastBuyStockinInfo(productId);

				insertAfterSaleFinanceInfo(productId, userId, stockType,
						backStockArea, remark, orderCode, afterSaleCode,
						productStockId, type, createDatetime, balanceMode,
						fProduct.getPrice(), fProduct.getNotaxPrice(),
						inCount, lastBuyStockinInfo);
				return;
			}
			// price5 and notaxPrice come from the original sale row, so the return is valued at
			// the cost the units left with.
			Float price5 = fsp.getPrice5();
			float notaxPrice = Float.valueOf("" + fsp.getNotaxPrice());

			StockBatchLogBean batchLog;
			// Only the first log row of the original stock-out decides the branch: a missing or
			// blank batch code leads to new S or X batches with supplier and tax from the last
			// purchase, while a real code sends the units back to that batch with the original
			// sale's supplier and tax.
			if (stockBatchLogList.isEmpty()
					|| StringUtils.isBlank(stockBatchLogList.get(0)
							.getBatchCode())) {// 如果此次售后入库单对应的上次出库没有使用批次号
				int lineReturnCount = 0;
				Map<String, Object> lastBuyStockinInfo = getLastBuyStockinInfo(productId);
				int returnCount = inCount;

				// Only a line whose count equals the full returned quantity matches, present lines
				// first. If none matches, lineReturnCount stays 0 and the restock below is written
				// with a count of 0.
				if (type == FinanceStockCardBean.CARDTYPE_CANCELORDERSTOCKIN) {// 如果是订单的取消出库则退货数量按照原出库来退
					// flag records a present-line match, so product lines are searched only when
					// no present line matched.
					boolean flag = false;
					Iterator<UserOrderProductSplitHistoryBean> iter = presentList
							.iterator();
					while (iter.hasNext()) {
						UserOrderProductSplitHistoryBean p = iter.next();
						if (p.getProductId() != productId
								|| p.getCount() != returnCount) {
							continue;
						}

						lineReturnCount = returnCount;

						FinanceSellProductBean sell = new FinanceSellProductBean();
						sell.setFinanceSellId(financeSellId);
						sell.setOrderId(userOrderId);
						sell.setProductId(p.getProductId());
						sell.setPrice(p.getPrice());
						sell.setPrice5(price5);
						sell.setDprice(p.getDprice());
						sell.setNotaxPrice(notaxPrice);
						sell.setParentId1(p.getProductParentId1());
						sell.setParentId2(p.getProductParentId2());
						sell.setParentId3(p.getProductParentId3());
						sell.setProductLine(productLineId);
						// The negative count marks this row as a return against the original sale.
						sell.setBuyCount(0 - returnCount);
						sell.setDataType(presentDataType);
						sell.setSupplierId(Integer.valueOf(""
								+ lastBuyStockinInfo.get("supplierId")));
						sell.setTax(Double.valueOf(""
								+ lastBuyStockinInfo.get("tax")));
						sell.setCreateDatetime(fspDateTime);
						sell.setBalanceMode(balanceMode);
						addFinanceSellProduct(Arrays.asList(sell));

						iter.remove();
						flag = true;
						break;
					}

					if (!flag) {
						Iterator<UserOrderProductSplitHistoryBean> iter1 = productList
								.iterator();
						while (iter1.hasNext()) {
							UserOrderProductSplitHistoryBean p = iter1.next();
							if (p.getProductId() != productId
									|| p.getCount() != returnCount) {
								continue;
							}

							lineReturnCount = returnCount;

							FinanceSellProductBean sell = new FinanceSellProductBean();
							sell.setFinanceSellId(financeSellId);
							sell.setOrderId(userOrderId);
							sell.setProductId(p.getProductId());
							sell.setPrice(p.getPrice());
							sell.setPrice5(price5);
							sell.setDprice(p.getDprice());
							sell.setNotaxPrice(notaxPrice);
							sell.setParentId1(p.getProductParentId1());
							sell.setParentId2(p.getProductParentId2());
							sell.setParentId3(p.getProductParentId3());
							sell.setProductLine(productLineId);
							sell.setBuyCount(0 - returnCount);
							sell.setDataType(dataType);
							sell.setSupplierId(Integer.valueOf(""
									+ lastBuyStockinInfo.get("supplierId")));
							sell.setTax(Double.valueOf(""
									+ lastBuyStockinInfo.get("tax")));
							sell.setCreateDatetime(fspDateTime);
							sell.setBalanceMode(balanceMode);
							addFinanceSellProduct(Arrays.asList(sell));

							iter1.remove();
							break;
						}
					}

					insertAfterSaleFinanceInfo(productId, userId, stockType,
							backStockArea, remark, orderCode, afterSaleCode,
							productStockId, type, createDatetime, balanceMode,
							price5, notaxPrice, lineReturnCount,
							lastBuyStockinInfo);
					// Cancel-order restocks end here and never reach the proportional loops below.
					return;
				}

				// lastReturnCount carries the part of a present line's allowance beyond that
				// line's own count; buyCount accumulates the ordered count of matching lines seen
				// so far.
				int lastReturnCount = 0;
				boolean flag = false;
				int buyCount = 0;
				Iterator<UserOrderProductSplitHistoryBean> iter = presentList
						.iterator();
				while (iter.hasNext()) {
					UserOrderProductSplitHistoryBean p = iter.next();
					if (p.getProductId() == productId) {
						buyCount += p.getCount();
						// The returned total is queried again for each matching line with the same
						// arguments, so it is the same figure each time.
						int returnedCount = getReturnCount(5, userOrderId,
								productId);

						// allowCount is what can still be returned: ordered so far minus already
						// returned. Example: lines of 2 and 3 with 4 already returned give 2 - 4 =
						// -2, skipped, then 5 - 4 = 1 on the second line.
						int allowCount = buyCount - returnedCount;
						if (allowCount <= 0) {
							continue;
						}
						flag = true;
						// The request is capped by the allowance and the surplus stays in
						// returnCount for later lines. Example: 3 requested with 2 allowed books 2
						// and keeps 1.
						if (returnCount > allowCount) {
							lineReturnCount = allowCount;
							returnCount = returnCount - allowCount;
						} else {
							lineReturnCount = returnCount;
							returnCount = 0;
						}

						// A line returned in full keeps its count on the list and hands the excess
						// to lastReturnCount; a partly returned line has its count reduced.
						if (lineReturnCount >= p.getCount()) {
							lastReturnCount = lineReturnCount - p.getCount();
							lineReturnCount = p.getCount();
						} else {
							p.setCount(p.getCount() - lineReturnCount);
						}

						FinanceSellProductBean sell = new FinanceSellProductBean();
						sell.setFinanceSellId(financeSellId);
						sell.setOrderId(userOrderId);
						sell.setProductId(p.getProductId());
						sell.setPrice(p.getPrice());
						sell.setPrice5(price5);
						sell.setDprice(p.getDprice());
						sell.setNotaxPrice(notaxPrice);
						sell.setParentId1(p.getProductParentId1());
						sell.setParentId2(p.getProductParentId2());
						sell.setParentId3(p.getProductParentId3());
						sell.setProductLine(productLineId);
						sell.setBuyCount(0 - lineReturnCount);
						sell.setDataType(presentDataType);
						sell.setSupplierId(Integer.valueOf(""
								+ lastBuyStockinInfo.get("supplierId")));
						sell.setTax(Double.valueOf(""
								+ lastBuyStockinInfo.get("tax")));
						sell.setCreateDatetime(fspDateTime);
						sell.setBalanceMode(balanceMode);
						addFinanceSellProduct(Arrays.asList(sell));

						// 添加批次返还的数据
						insertAfterSaleFinanceInfo(productId, userId, stockType,
								backStockArea, remark, orderCode, afterSaleCode,
								productStockId, type, createDatetime, balanceMode,
								price5, notaxPrice, lineReturnCount,
								lastBuyStockinInfo);
					}
					// This check runs for every line, matching or not, so the loop stops as soon
					// as nothing is owed.
					if (returnCount == 0) {
						break;
					}
				}

				buyCount = 0;
				Iterator<UserOrderProductSplitHistoryBean> iter1 = productList
						.iterator();
				// Product lines are tried only when no present line took part or a present
				// overflow is pending, and only while some quantity is still owed.
				while ((!flag || lastReturnCount > 0) && returnCount > 0 && iter1.hasNext()) {
					UserOrderProductSplitHistoryBean p = iter1.next();
					if (p.getProductId() == productId) {
						buyCount += p.getCount();
						int returnedCount = getReturnCount(dataType, userOrderId,
								productId);

						int allowCount = buyCount - returnedCount;
						if (allowCount <= 0) {
							continue;
						}

						// A pending present overflow is booked first, in place of the plain
						// remainder.
						if (lastReturnCount > 0) {
							lineReturnCount = lastReturnCount;
						} else {
							lineReturnCount = returnCount;
						}

						// Example: owing 5 against a line of 3 books 3 and carries 2 in both
						// lastReturnCount and returnCount to the next line; owing 2 against a line
						// of 3 books 2 and leaves the line at 1.
						if (lineReturnCount > p.getCount()) {
							lastReturnCount = lineReturnCount - p.getCount();
							lineReturnCount = p.getCount();
							returnCount = returnCount - lineReturnCount;
						} else {
							lastReturnCount = 0;
							returnCount = 0;
							p.setCount(p.getCount() - lineReturnCount);
						}

						FinanceSellProductBean sell = new FinanceSellProductBean();
						sell.setFinanceSellId(financeSellId);
						sell.setOrderId(userOrderId);
						sell.setProductId(p.getProductId());
						sell.setPrice(p.getPrice());
						sell.setPrice5(price5);
						sell.setDprice(p.getDprice());
						sell.setNotaxPrice(notaxPrice);
						sell.setParentId1(p.getProductParentId1());
						sell.setParentId2(p.getProductParentId2());
						sell.setParentId3(p.getProductParentId3());
						sell.setProductLine(productLineId);
						sell.setBuyCount(0 - lineReturnCount);
						sell.setDataType(dataType);
						sell.setSupplierId(Integer.valueOf(""
								+ lastBuyStockinInfo.get("supplierId")));
						sell.setTax(Double.valueOf(""
								+ lastBuyStockinInfo.get("tax")));
						sell.setCreateDatetime(fspDateTime);
						sell.setBalanceMode(balanceMode);
						addFinanceSellProduct(Arrays.asList(sell));

						// 添加批次返还的数据
						insertAfterSaleFinanceInfo(productId, userId, stockType,
								backStockArea, remark, orderCode, afterSaleCode,
								productStockId, type, createDatetime, balanceMode,
								price5, notaxPrice, lineReturnCount,
								lastBuyStockinInfo);
					}
					if (returnCount == 0) {
						break;
					}
				}

				// Whatever the loops could not place is booked as one row against the first line
				// of this product, and restocked the same way.
				if (returnCount > 0) {
					dealAfterSaleRepeatReturnOfNoBatch(productId, returnCount,
							productList, presentList, financeSellId,
							userOrderId, price5, notaxPrice, productLineId,
							lastBuyStockinInfo, fspDateTime, balanceMode,
							userId, stockType, backStockArea, remark,
							orderCode, afterSaleCode, productStockId, type,
							createDatetime);
				}
			} else {

				// The first log row's batch receives every return in this branch.
				batchLog = stockBatchLogList.get(0);
				int lineReturnCount = 0;
				int returnCount = inCount;
				// Same exact-count matching as in the no-batch branch, but rows take supplier and
				// tax from the original sale and the units go back into the logged batch through
				// insertHasBatchAferSaleFinaceInfo, with a count of 0 when no line matched.
				if (type == FinanceStockCardBean.CARDTYPE_CANCELORDERSTOCKIN) {// 如果是订单的取消出库则退货数量按照原出库来退
					boolean flag = false;
					Iterator<UserOrderProductSplitHistoryBean> iter = presentList
							.iterator();
					// This present loop also stops once returnCount is not positive, so an inCount
					// of 0 matches no present line.
					while (returnCount > 0 && iter.hasNext()) {
						UserOrderProductSplitHistoryBean p = iter.next();
						if (p.getProductId() != productId
								|| p.getCount() != returnCount) {
							continue;
						}

						lineReturnCount = returnCount;

						FinanceSellProductBean sell = new FinanceSellProductBean();
						sell.setFinanceSellId(financeSellId);
						sell.setOrderId(userOrderId);
						sell.setProductId(p.getProductId());
						sell.setPrice(p.getPrice());
						sell.setPrice5(price5);
						sell.setDprice(p.getDprice());
						sell.setNotaxPrice(notaxPrice);
						sell.setParentId1(p.getProductParentId1());
						sell.setParentId2(p.getProductParentId2());
						sell.setParentId3(p.getProductParentId3());
						sell.setProductLine(productLineId);
						sell.setBuyCount(0 - lineReturnCount);
						sell.setDataType(presentDataType);
						sell.setSupplierId(fsp.getSupplierId());
						sell.setTax(fsp.getTax());
						sell.setCreateDatetime(fspDateTime);
						sell.setBalanceMode(balanceMode);
						addFinanceSellProduct(Arrays.asList(sell));

						iter.remove();
						flag = true;
						break;
					}

					if (!flag) {
						Iterator<UserOrderProductSplitHistoryBean> iter1 = productList
								.iterator();
						while (iter1.hasNext()) {
							UserOrderProductSplitHistoryBean p = iter1.next();
							if (p.getProductId() != productId
									|| p.getCount() != returnCount) {
								continue;
							}

							lineReturnCount = returnCount;

							FinanceSellProductBean sell = new FinanceSellProductBean();
							sell.setFinanceSellId(financeSellId);
							sell.setOrderId(userOrderId);
							sell.setProductId(p.getProductId());
							sell.setPrice(p.getPrice());
							sell.setPrice5(price5);
							sell.setDprice(p.getDprice());
							sell.setNotaxPrice(notaxPrice);
							sell.setParentId1(p.getProductParentId1());
							sell.setParentId2(p.getProductParentId2());
							sell.setParentId3(p.getProductParentId3());
							sell.setProductLine(productLineId);
							sell.setBuyCount(0 - lineReturnCount);
							sell.setDataType(dataType);
							sell.setSupplierId(fsp.getSupplierId());
							sell.setTax(fsp.getTax());
							sell.setCreateDatetime(fspDateTime);
							sell.setBalanceMode(balanceMode);
							addFinanceSellProduct(Arrays.asList(sell));

							iter1.remove();
							break;
						}
					}

					insertHasBatchAferSaleFinaceInfo(productId, userId,
							stockType, backStockArea, remark, orderCode,
							afterSaleCode, productStockId, type, createDatetime,
							balanceMode, fsp, batchLog, lineReturnCount);
					return;
				}

				// Same proportional split as in the no-batch branch: presents first, each capped
				// by what is still returnable.
				int lastReturnCount = 0;
				boolean flag=false;
				int buyCount = 0;
				Iterator<UserOrderProductSplitHistoryBean> iter = presentList
						.iterator();
				while (iter.hasNext()) {
					UserOrderProductSplitHistoryBean p = iter.next();
					if (p.getProductId() == productId) {
						buyCount+=p.getCount();
						int returnedCount = getReturnCount(5, userOrderId,
								productId);

						int allowCount = buyCount - returnedCount;
						if (allowCount <= 0) {
							continue;
						}

						flag=true;
						if (returnCount > allowCount) {
							lineReturnCount = allowCount;
							returnCount = returnCount - allowCount;
						} else {
							lineReturnCount = returnCount;
							returnCount = 0;
						}

						if (lineReturnCount >= p.getCount()) {
							lastReturnCount = lineReturnCount - p.getCount();
							lineReturnCount = p.getCount();
						} else {
							p.setCount(p.getCount() - lineReturnCount);
						}

						FinanceSellProductBean sell = new FinanceSellProductBean();
						sell.setFinanceSellId(financeSellId);
						sell.setOrderId(userOrderId);
						sell.setProductId(p.getProductId());
						sell.setPrice(p.getPrice());
						sell.setPrice5(price5);
						sell.setDprice(p.getDprice());
						sell.setNotaxPrice(notaxPrice);
						sell.setParentId1(p.getProductParentId1());
						sell.setParentId2(p.getProductParentId2());
						sell.setParentId3(p.getProductParentId3());
						sell.setProductLine(productLineId);
						sell.setBuyCount(0 - lineReturnCount);
						sell.setDataType(presentDataType);
						sell.setSupplierId(fsp.getSupplierId());
						sell.setTax(fsp.getTax());
						sell.setCreateDatetime(fspDateTime);
						sell.setBalanceMode(balanceMode);
						addFinanceSellProduct(Arrays.asList(sell));

						insertHasBatchAferSaleFinaceInfo(productId, userId,
								stockType, backStockArea, remark, orderCode,
								afterSaleCode, productStockId, type, createDatetime,
								balanceMode, fsp, batchLog, lineReturnCount);
					}
					if (returnCount == 0) {
						break;
					}
				}

				// Product lines are tried when no present line matched or some quantity is still
				// owed. Example: 3 returned against a present line of 1 and a product line of 5,
				// with nothing returned before, books -1 on the present line, then -2 on the
				// product line, which is left at 3.
				buyCount = 0;
				Iterator<UserOrderProductSplitHistoryBean> iter1 = productList
						.iterator();
				while ((!flag || returnCount > 0) && iter1.hasNext()) {
					UserOrderProductSplitHistoryBean p = iter1.next();
					if (p.getProductId() == productId) {
						buyCount+=p.getCount();
						int returnedCount = getReturnCount(dataType, userOrderId,
								productId);

						int allowCount = buyCount - returnedCount;
						if (allowCount <= 0) {
							continue;
						}

						if(lastReturnCount>0){
							lineReturnCount=lastReturnCount;
						}else{
							lineReturnCount = returnCount;
						}

						if (lineReturnCount > p.getCount()) {
							lastReturnCount = lineReturnCount - p.getCount();
							lineReturnCount = p.getCount();
							returnCount = returnCount - lineReturnCount;
						} else {
							lastReturnCount = 0;
							returnCount = 0;
							p.setCount(p.getCount() - lineReturnCount);
						}

						FinanceSellProductBean sell = new FinanceSellProductBean();
						sell.setFinanceSellId(financeSellId);
						sell.setOrderId(userOrderId);
						sell.setProductId(p.getProductId());
						sell.setPrice(p.getPrice());
						sell.setPrice5(price5);
						sell.setDprice(p.getDprice());
						sell.setNotaxPrice(notaxPrice);
						sell.setParentId1(p.getProductParentId1());
						sell.setParentId2(p.getProductParentId2());
						sell.setParentId3(p.getProductParentId3());
						sell.setProductLine(productLineId);
						sell.setBuyCount(0 - lineReturnCount);
						sell.setDataType(dataType);
						sell.setSupplierId(fsp.getSupplierId());
						sell.setTax(fsp.getTax());
						sell.setCreateDatetime(fspDateTime);
						sell.setBalanceMode(balanceMode);
						addFinanceSellProduct(Arrays.asList(sell));

						insertHasBatchAferSaleFinaceInfo(productId, userId,
								stockType, backStockArea, remark, orderCode,
								afterSaleCode, productStockId, type, createDatetime,
								balanceMode, fsp, batchLog, lineReturnCount);
					}
					if (returnCount == 0) {
						break;
					}
				}

				// The remainder goes back into the same logged batch through
				// dealAfterSaleRepeatReturnOfHasBatch.
				if (returnCount > 0) {
					dealAfterSaleRepeatReturnOfHasBatch(productId, returnCount,
							productList, presentList, financeSellId,
							userOrderId, price5, notaxPrice, productLineId,
							fspDateTime, balanceMode, userId, stockType,
							backStockArea, remark, orderCode, afterSaleCode,
							productStockId, type, createDatetime, fsp,
							batchLog);
				}
			}

		} finally {
			if (ps != null) {
				ps.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * 再次出库产生的售后入库(处理有批次号的)
	 * 
	 * @param productId
	 * @param returnCount
	 * @param productList
	 * @param presentList
	 * @param financeSellId
	 * @param userOrderId
	 * @param price5
	 * @param notaxPrice
	 * @param productLineId
	 * @param fspDateTime
	 * @param balanceMode
	 * @param userId
	 * @param stockType
	 * @param backStockArea
	 * @param remark
	 * @param orderCode
	 * @param afterSaleCode
	 * @param productStockId
	 * @param type
	 * @param createDatetime
	 * @param fsp
	 * @param batchLog
	 * @throws Exception
	 */
	private void dealAfterSaleRepeatReturnOfHasBatch(int productId,
			int returnCount,
			List<UserOrderProductSplitHistoryBean> productList,
			List<UserOrderProductSplitHistoryBean> presentList,
			int financeSellId, int userOrderId, float price5, float notaxPrice,
			int productLineId, String fspDateTime, int balanceMode, int userId,
			int stockType, int backStockArea, String remark, String orderCode,
			String afterSaleCode, int productStockId, int type,
			String createDatetime, FinanceSellProductBean fsp,
			StockBatchLogBean batchLog) throws Exception {
		// Books the whole remaining returnCount as one row against the first line of this product,
		// searching product lines with data type 4 before present lines with 5, and returns the
		// units to the logged batch; nothing is written when the product is on neither list.
		UserOrderProductSplitHistoryBean p = null;
		int dataType = 0;
		for (UserOrderProductSplitHistoryBean product : productList) {
			if (product.getProductId() == productId) {
				p = product;
				dataType = 4;
				break;
			}
		}

		if (p == null) {
			for (UserOrderProductSplitHistoryBean product : presentList) {
				if (product.getProductId() == productId) {
					p = product;
					dataType = 5;
					break;
				}
			}
		}

		if (p != null) {
			FinanceSellProductBean sell = new FinanceSellProductBean();
			sell.setFinanceSellId(financeSellId);
			sell.setOrderId(userOrderId);
			sell.setProductId(p.getProductId());
			sell.setPrice(p.getPrice());
			sell.setPrice5(price5);
			sell.setDprice(p.getDprice());
			sell.setNotaxPrice(notaxPrice);
			sell.setParentId1(p.getProductParentId1());
			sell.setParentId2(p.getProductParentId2());
			sell.setParentId3(p.getProductParentId3());
			sell.setProductLine(productLineId);
			// The line's own count is neither checked nor reduced here.
			sell.setBuyCount(0 - returnCount);
			sell.setDataType(dataType);
			sell.setSupplierId(fsp.getSupplierId());
			sell.setTax(fsp.getTax());
			sell.setCreateDatetime(fspDateTime);
			sell.setBalanceMode(balanceMode);
			addFinanceSellProduct(Arrays.asList(sell));

			insertHasBatchAferSaleFinaceInfo(productId, userId, stockType,
					backStockArea, remark, orderCode, afterSaleCode,
					productStockId, type, createDatetime, balanceMode, fsp,
					batchLog, returnCount);
		}
	}

	/**
	 * 再次出库产生的售后入库(处理无批次号的)
	 * 
	 * @param productId
	 * @param returnCount
	 * @param productList
	 * @param presentList
	 * @param financeSellId
	 * @param userOrderId
	 * @param price5
	 * @param notaxPrice
	 * @param productLineId
	 * @param lastBuyStockinInfo
	 * @param fspDateTime
	 * @param balanceMode
	 * @param userId
	 * @param stockType
	 * @param backStockArea
	 * @param remark
	 * @param orderCode
	 * @param afterSaleCode
	 * @param productStockId
	 * @param type
	 * @param createDatetime
	 */
	private void dealAfterSaleRepeatReturnOfNoBatch(int productId,
			int returnCount,
			List<UserOrderProductSplitHistoryBean> productList,
			List<UserOrderProductSplitHistoryBean> presentList,
			int financeSellId, int userOrderId, float price5, float notaxPrice,
			int productLineId, Map<String, Object> lastBuyStockinInfo,
			String fspDateTime, int balanceMode, int userId, int stockType,
			int backStockArea, String remark, String orderCode,
			String afterSaleCode, int productStockId, int type,
			String createDatetime) throws Exception {
		// Same as the batch variant, except that supplier and tax come from the last purchase
		// stock-in and the units go into a new S or X batch through insertAfterSaleFinanceInfo.
		UserOrderProductSplitHistoryBean p = null;
		int dataType = 0;

		for (UserOrderProductSplitHistoryBean product : productList) {
			if (product.getProductId() == productId) {
				p = product;
				dataType = 4;
				break;
			}
		}

		if (p == null) {
			for (UserOrderProductSplitHistoryBean product : presentList) {
				if (product.getProductId() == productId) {
					p = product;
					dataType = 5;
					break;
				}
			}
		}

		if (p != null) {
			FinanceSellProductBean sell = new FinanceSellProductBean();
			sell.setFinanceSellId(financeSellId);
			sell.setOrderId(userOrderId);
			sell.setProductId(p.getProductId());
			sell.setPrice(p.getPrice());
			sell.setPrice5(price5);
			sell.setDprice(p.getDprice());
			sell.setNotaxPrice(notaxPrice);
			sell.setParentId1(p.getProductParentId1());
			sell.setParentId2(p.getProductParentId2());
			sell.setParentId3(p.getProductParentId3());
			sell.setProductLine(productLineId);
			sell.setBuyCount(0 - returnCount);
			sell.setDataType(dataType);
			sell.setSupplierId(Integer.valueOf(""
					+ lastBuyStockinInfo.get("supplierId")));
			sell.setTax(Double.valueOf(""
					+ lastBuyStockinInfo.get("tax")));
			sell.setCreateDatetime(fspDateTime);
			sell.setBalanceMode(balanceMode);
			addFinanceSellProduct(Arrays.asList(sell));

			insertAfterSaleFinanceInfo(productId, userId, stockType,
					backStockArea, remark, orderCode, afterSaleCode,
					productStockId, type, createDatetime, balanceMode, price5,
					notaxPrice, returnCount, lastBuyStockinInfo);
		}
	}

	/**
	 * 处理有批次号的售后入库
	 * 
	 * @param productId
	 * @param userId
	 * @param stockType
	 * @param backStockArea
	 * @param remark
	 * @param orderCode
	 * @param afterSaleCode
	 * @param productStockId
	 * @param type
	 * @param createDatetime
	 * @param balanceMode
	 * @param fsp
	 * @param batchLog
	 * @param returnCount
	 * @throws Exception
	 * @throws SQLException
	 */
	private void insertHasBatchAferSaleFinaceInfo(int productId, int userId,
			int stockType, int backStockArea, String remark, String orderCode,
			String afterSaleCode, int productStockId, int type,
			String createDatetime, int balanceMode, FinanceSellProductBean fsp,
			StockBatchLogBean batchLog, int returnCount) throws Exception,
			SQLException {
		// Returns returnCount units under the batch code of the original stock-out in
		// backStockArea: adds to that batch if it exists there, otherwise recreates it at the
		// original stock-in price and creation time, then logs, recomputes averages and writes the
		// card.
		PreparedStatement ps = null;
		StringBuilder strBuilder = null;

		// 判断该批次号对应售后库中是否有记录
		StockBatchBean batch = getStockBatch(
				"code = ? and product_id=? and stock_type=? and stock_area=?",
				batchLog.getBatchCode(), batchLog.getProductId(), stockType,
				backStockArea);
		// price is the unit price for the log row: the existing batch's price, or the stock-in
		// price of the recreated batch.
		Float price = null;
		// 有则更新批次数量
		if (batch != null) {
			strBuilder = new StringBuilder();
			strBuilder
					.append("update stock_batch set batch_count=batch_count+? ");
			strBuilder
					.append("where code=? and product_id=? and stock_area=? and stock_type=?");
			ps = conn.prepareStatement(strBuilder.toString());
			ps.setInt(1, returnCount);
			ps.setString(2, batchLog.getBatchCode());
			ps.setInt(3, productId);
			ps.setInt(4, backStockArea);
			ps.setInt(5, stockType);
			ps.executeUpdate();
			ps.close();

			price = batch.getPrice();
		} else {
			// 没有该批次应插入新的批次号表记录
			float stockinPrice = getStockinPriceByBatchCode(
					batchLog.getBatchCode(), productId, batchLog
							.getBatchPrice());
			// The no-tax price is the stock-in price divided by 1 + the logged tax, the same rule
			// dealInStockBatch applies.
			float notaxPrice = Arith.div(stockinPrice, 1 + batchLog.getTax());
			// 根据老批次的code查询实际老批次的创建时间
			String batchTime = getStockBatchCreateDateTime(batchLog
					.getBatchCode(), productId);

			strBuilder = new StringBuilder();
			strBuilder
					.append("insert into stock_batch(code,product_id,price,notax_price,batch_count,stock_area,");
			strBuilder
					.append("stock_type,product_stock_id,create_datetime,supplier_id,tax)");
			strBuilder.append(" values(?,?,?,?,?,?,?,?,?,?,?)");
			ps = conn.prepareStatement(strBuilder.toString());
			ps.setString(1, batchLog.getBatchCode());
			ps.setInt(2, productId);
			ps.setFloat(3, stockinPrice);
			ps.setFloat(4, notaxPrice);
			ps.setInt(5, returnCount);
			ps.setInt(6, backStockArea);
			ps.setInt(7, stockType);
			ps.setInt(8, productStockId);
			ps.setString(9, batchTime);
			// The supplier comes from the original sale row while the tax comes from the batch
			// log.
			ps.setInt(10, fsp.getSupplierId());
			ps.setFloat(11, batchLog.getTax());
			ps.executeUpdate();
			ps.close();

			price = stockinPrice;
		}

		// 添加批次操作流水表记录
		insertStockBatchLog(batchLog.getBatchCode(), productId, backStockArea,
				price, returnCount, orderCode, userId, remark, stockType, fsp
						.getSupplierId(), batchLog.getTax(), createDatetime);

		// 取原出库时的无税价和均价
		Float noTaxAveragePrice = (float) fsp.getNotaxPrice();
		// The return is valued at the averages the units left with, so the recomputed averages add
		// them back at that cost. Example: 800 over 80 units plus 5 returned at 10 gives 850 over
		// 85, still 10.
		Float averagePrice = fsp.getPrice5();

		// 商品均价在之前出库的基础上加上售后返还的
		Float newAveragePrice = calAveragePrice(productId, returnCount,
				averagePrice);
		// product.price5 is written before the no-tax average is computed; that calculation reads
		// finance_product and is unaffected by it.
		updateProductPrice(productId, newAveragePrice);

		Float newNoTaxAveragePrice = calNoTaxAveragePrice(productId, returnCount,
				noTaxAveragePrice);
		updateFinanceProductPrice(productId, newNoTaxAveragePrice, newAveragePrice);

		// 添加财务进销存记录表
		addFinanceStockCard(stockType, backStockArea, productStockId,
				afterSaleCode, type, createDatetime, returnCount,
				newNoTaxAveragePrice, noTaxAveragePrice, batchLog.getTax(),
				productId, batchLog.getBatchCode(), balanceMode, fsp
						.getSupplierId());
	}

	/**
	 * 取原始入库时的采购价格
	 * 
	 * @param batchCode
	 * @param productId
	 * @param batchLogPrice
	 * @return
	 * @throws SQLException
	 */
	private float getStockinPriceByBatchCode(String batchCode, int productId,
			float batchLogPrice) throws SQLException {
		// Finds the price a batch originally came in at, choosing the source by code prefix; when
		// the source row is missing the result is 0, and codes with other prefixes use the logged
		// batch price.
		float stockinPrice = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder sql;
			if (batchCode.startsWith("J")) {
				sql = new StringBuilder();
				sql
						.append("SELECT bp.purchase_price*(1+bo.tax_point) price");
				sql.append(" FROM buy_stock b");
				sql
						.append(" JOIN buy_stock_product bp on b.id=bp.buy_stock_id");
				sql.append(" JOIN buy_order bo on b.buy_order_id=bo.id");
				sql.append(" WHERE b.code=? and bp.product_id=?");
				ps = conn.prepareStatement(sql.toString());
				ps.setString(1, batchCode);
				ps.setInt(2, productId);
				rs = ps.executeQuery();
				if (rs.next()) {
					stockinPrice = rs.getFloat("price");
				}
			} else if (batchCode.startsWith("R")) {
				sql = new StringBuilder();
				// R codes take price3 of the stock-in product line as it is stored.
				sql.append("SELECT bp.price3 price");
				sql.append(" FROM buy_stockin b");
				sql
						.append(" JOIN buy_stockin_product bp on b.id=bp.buy_stockin_id");
				sql.append(" WHERE b.code=? and bp.product_id=?");
				ps = conn.prepareStatement(sql.toString());
				ps.setString(1, batchCode);
				ps.setInt(2, productId);
				rs = ps.executeQuery();
				if (rs.next()) {
					stockinPrice = rs.getFloat("price");
				}
			} else {
				stockinPrice = batchLogPrice;
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}

		return stockinPrice;
	}

	/**
	 * 处理没有批次号的售后入库
	 * 
	 * @param productId
	 * @param userId
	 * @param stockType
	 * @param backStockArea
	 * @param remark
	 * @param orderCode
	 * @param afterSaleCode
	 * @param productStockId
	 * @param type
	 * @param createDatetime
	 * @param balanceMode
	 * @param price5
	 * @param notaxPrice
	 * @param returnCount
	 * @param lastBuyStockinInfo
	 * @throws Exception
	 * @throws SQLException
	 */
	private void insertAfterSaleFinanceInfo(int productId, int userId,
			int stockType, int backStockArea, String remark, String orderCode,
			String afterSaleCode, int productStockId, int type,
			String createDatetime, int balanceMode, Float price5,
			float notaxPrice, int returnCount,
			Map<String, Object> lastBuyStockinInfo) throws Exception,
			SQLException {
		// Restocks returnCount units into a new batch whose code is S, or X for an order cancel,
		// plus today's yyyyMMdd and a three-digit sequence per product, at price5 and notaxPrice
		// with supplier and tax from lastBuyStockinInfo, then updates averages, logs and writes
		// the card.
		PreparedStatement ps = null;
		StringBuilder strBuilder = null;

		// The date part is the first ten characters of DateUtil.getNow() with the dashes removed.
		String code = "S" + DateUtil.getNow().substring(0, 10).replace("-", "");
		if (type == FinanceStockCardBean.CARDTYPE_CANCELORDERSTOCKIN) {// 如果是订单取消出库的退货
			code = "X" + DateUtil.getNow().substring(0, 10).replace("-", "");
		}

		// The first query only tests whether any code with this prefix exists for the product; the
		// second, ordered by id descending, fetches the newest one.
		StockBatchBean newBatch = getStockBatch(
				"code like ? and product_id=?", code + "%", productId);
		// The product's first batch with this prefix today gets suffix 001.
		if (newBatch == null) {
			code += "001";
		} else {
			newBatch = getStockBatch(
					"code like ? and product_id=? order by id desc limit 1",
					code + "%", productId);
			String lastCode = newBatch.getCode();
			// The sequence comes from the suffix after the date of the newest code with this
			// prefix for this product. Example: a newest code ending 007 gives 008; with no code
			// yet the suffix is 001.
			int number = Integer.parseInt(lastCode.substring(code.length())) + 1;
			// %03d keeps three digits up to 999; a larger number prints in full.
			code += String.format("%03d", number);
		}

		strBuilder = new StringBuilder();
		strBuilder
				.append("insert into stock_batch(code,product_id,price,notax_price,batch_count,stock_area,");
		strBuilder
				.append("stock_type,product_stock_id,create_datetime,supplier_id,tax)");
		strBuilder.append(" values(?,?,?,?,?,?,?,?,?,?,?)");
		ps = conn.prepareStatement(strBuilder.toString());
		ps.setString(1, code);
		ps.setInt(2, productId);
		ps.setFloat(3, price5);
		ps.setFloat(4, notaxPrice);
		ps.setInt(5, returnCount);
		ps.setInt(6, backStockArea);
		ps.setInt(7, stockType);
		ps.setInt(8, productStockId);
		ps.setString(9, createDatetime);
		ps.setInt(10, Integer.valueOf(""
				+ lastBuyStockinInfo.get("supplierId")));
		ps.setFloat(11, Float.valueOf(""
				+ lastBuyStockinInfo.get("tax")));
		ps.executeUpdate();
		ps.close();

		// 商品均价在之前出库的基础上加上售后返还的
		Float newAveragePrice = calAveragePrice(productId, returnCount, price5);
		// Averages are updated before the log and card, and the card reads stock_batch, which
		// already holds the new batch.
		updateProductPrice(productId, newAveragePrice);

		Float newNoTaxAveragePrice = calNoTaxAveragePrice(productId, returnCount,
				notaxPrice);
		updateFinanceProductPrice(productId, newNoTaxAveragePrice, newAveragePrice);

		// 添加批次操作流水表记录
		insertStockBatchLog(code, productId, backStockArea, price5,
				returnCount, orderCode, userId, remark, stockType, Integer
						.valueOf("" + lastBuyStockinInfo.get("supplierId")),
				Float.valueOf("" + lastBuyStockinInfo.get("tax")),
				createDatetime);

		// 添加财务进销存记录表
		addFinanceStockCard(stockType, backStockArea, productStockId,
				afterSaleCode, type, createDatetime, returnCount,
				newNoTaxAveragePrice, notaxPrice, Float.valueOf(""
						+ lastBuyStockinInfo.get("tax")), productId, code,
				balanceMode, Integer.valueOf(""
						+ lastBuyStockinInfo.get("supplierId")));
	}

	/**
	 * 获取原出库增加的财务销售商品表
	 * 
	 * @param orderId
	 * @param productId
	 * @param dataType
	 * @return
	 * @throws SQLException
	 */
	private FinanceSellProductBean getFinanceSellProduct(int orderId,
			int productId, Integer... dataType) throws SQLException {
		// Returns the first finance_sell_product row for the order and product with one of the
		// given data types, or null; only notax price, price5, supplier and tax are filled. The
		// types are joined into the IN list, so at least one must be passed.
		FinanceSellProductBean sell = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT t.notax_price,t.price5,t.supplier_id,t.tax");
			sql.append(" FROM finance_sell_product t");
			sql
					.append(" WHERE t.order_id=? and t.product_id=? and t.data_type in(");
			sql.append(StringUtils.join(dataType, ",")).append(")");
			ps = conn.prepareStatement(sql.toString());
			ps.setInt(1, orderId);
			ps.setInt(2, productId);
			rs = ps.executeQuery();
			// With several matching rows the first one the database returns is used, since there
			// is no ordering.
			if (rs.next()) {
				sell = new FinanceSellProductBean();
				sell.setNotaxPrice(rs.getDouble("notax_price"));
				sell.setPrice5(rs.getFloat("price5"));
				sell.setSupplierId(rs.getInt("supplier_id"));
				sell.setTax(rs.getDouble("tax"));
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		return sell;
	}

	/**
	 * 直接获取商品的均价
	 * 
	 * @param productId
	 * @return
	 * @throws Exception
	 */
	public FinanceProductBean getFinanceProduct(int productId) throws Exception {
		// Returns null when the product has no finance_product row; the callers in this class
		// dereference the result, so that row must exist before their paths run.
		PreparedStatement ps = null;
		ResultSet rs = null;
		FinanceProductBean financeProduct = null;
		try {
			String sql = "select price,notax_price from finance_product where product_id=?";
			ps = conn.prepareStatement(sql);
			ps.setInt(1, productId);
			rs = ps.executeQuery();
			if (rs.next()) {
				financeProduct = new FinanceProductBean();
				financeProduct.setPrice(rs.getFloat("price"));
				financeProduct.setNotaxPrice(rs.getFloat("notax_price"));
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		return financeProduct;
	}

	/**
	 * 直接获取商品的均价(注：调用方需要判断productIdList是否存在元素，不存在元素会导致sql语法异常)
	 * 
	 * @param productIdList
	 * @return
	 * @throws Exception
	 */
	public List<FinanceProductBean> getFinanceProductList(
			Set<Integer> productIdList) throws Exception {
		// One bean per finance_product row found; products without a row are missing from the
		// list, and the order is whatever the database returns.
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<FinanceProductBean> financeProductList = new ArrayList<FinanceProductBean>();
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append("select product_id,price,notax_price from finance_product where product_id in(");
			sql.append(StringUtils.join(productIdList, ",")).append(")");
			ps = conn.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			while (rs.next()) {
				FinanceProductBean financeProduct = new FinanceProductBean();
				financeProduct.setProductId(rs.getInt("product_id"));
				financeProduct.setPrice(rs.getFloat("price"));
				financeProduct.setNotaxPrice(rs.getFloat("notax_price"));
				financeProductList.add(financeProduct);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		return financeProductList;
	}

	/**
	 * 获取商品最后一次采购入库的供应商ID和税点
	 * 
	 * @param productId
	 *            商品ID
	 * @return 供应商ID和税点的map 无采购入库记录则返回供应商ID为0，税点为0
	 * @throws Exception
	 */
	public Map<String, Object> getLastBuyStockinInfo(int productId)
			throws Exception {
		// Returns supplierId and tax from the product's most recent purchase stock-in, the tax
		// coming from the supplier contract of its buy order.
		StringBuilder supplierSql = new StringBuilder();
		supplierSql
				.append("select bs.supplier_id supplierId,sci.tax from buy_stockin bs ");
		supplierSql
				.append(" join buy_stockin_product bsp on bs.id=bsp.buy_stockin_id ");
		supplierSql.append(" join buy_order bo on bo.id=bs.buy_order_id ");
		// The left join keeps a stock-in whose order has no contract; tax is then SQL NULL, which
		// getFloat reads as 0.0.
		supplierSql
				.append(" left join supplier_contract_info sci on sci.id=bo.contract_id ");
		supplierSql.append(" where bsp.product_id=" + productId);
		supplierSql.append(" ORDER BY bs.create_datetime DESC limit 1 ");

		PreparedStatement ps = null;
		ResultSet rs = null;
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			ps = conn.prepareStatement(supplierSql.toString());
			rs = ps.executeQuery();
			if (rs.next()) {
				map.put("supplierId", rs.getInt("supplierId"));
				map.put("tax", rs.getFloat("tax"));
			}
			// With no purchase stock-in both entries are Integer 0, whereas a found row stores a
			// Float tax, which is why callers convert the values through text.
			if (map.isEmpty()) {
				map.put("supplierId", 0);
				map.put("tax", 0);
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
		return map;
	}

	/**
	 * 获取批次
	 * 
	 * @param condition
	 * @return
	 * @throws Exception
	 */
	public StockBatchBean getStockBatch(String condition) throws Exception {
		// Public form for a complete condition without placeholders.
		return getStockBatch(condition, new Object[0]);
	}

	/**
	 * condition is appended as SQL after where and params fill its placeholders in order; only the
	 * first row is read, so a condition ending in order by and limit, as
	 * insertAfterSaleFinanceInfo passes, decides which one. Returns null when nothing matches.
	 */
	private StockBatchBean getStockBatch(String condition, Object... params)
			throws Exception {
		StockBatchBean stockBatch = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("select id,code,supplier_id,tax,price from stock_batch where ")
					.append(condition);
			ps = conn.prepareStatement(sql.toString());
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			rs = ps.executeQuery();
			if (rs.next()) {
				stockBatch = new StockBatchBean();
				stockBatch.setId(rs.getInt("id"));
				stockBatch.setCode(rs.getString("code"));
				stockBatch.setSupplierId(rs.getInt("supplier_id"));
				stockBatch.setTax(rs.getFloat("tax"));
				stockBatch.setPrice(rs.getFloat("price"));
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
		return stockBatch;
	}

	/**
	 * 获取出库批次记录
	 * 
	 * @param orderCode
	 * @param productId
	 * @return
	 * @throws Exception
	 */
	public List<StockBatchLogBean> getStockBatchLogList(String orderCode,
			int productId) throws Exception {
		// Returns every stock_batch_log row of the product written under the given document code,
		// in database order; dealAfterSaleInBatch looks only at the first.
		List<StockBatchLogBean> stockBatchLogList = new ArrayList<StockBatchLogBean>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql
					.append("select t.batch_code,t.product_id,t.supplier_id,t.tax,t.batch_price ");
			sql.append("from stock_batch_log t where t.code=? and t.product_id=?");

			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, orderCode);
			ps.setInt(2, productId);
			rs = ps.executeQuery();
			while (rs.next()) {
				StockBatchLogBean stockBatchLog = new StockBatchLogBean();
				stockBatchLog.setBatchCode(rs.getString("batch_code"));
				stockBatchLog.setProductId(rs.getInt("product_id"));
				stockBatchLog.setSupplierId(rs.getInt("supplier_id"));
				stockBatchLog.setTax(rs.getFloat("tax"));
				stockBatchLog.setBatchPrice(rs.getFloat("batch_price"));

				stockBatchLogList.add(stockBatchLog);
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
		return stockBatchLogList;
	}

	/**
	 * 根据数据类型获取已退回的数量
	 * 
	 * @param dataType
	 * @param orderId
	 * @param productId
	 * @return returnCount
	 */
	public int getReturnCount(int dataType, int orderId, int productId)
			throws Exception {
		// Sums buy_count of the given data type for the order and product. Return rows are stored
		// negative, so the absolute value is returned. Example: rows of -2 and -1 sum to -3 and
		// return 3; no rows return 0.
		int returnCount = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			StringBuilder sql = new StringBuilder();
			sql
					.append("SELECT SUM(buy_count) returnCount FROM finance_sell_product");
			sql
					.append(" WHERE data_type=? AND order_id=? AND product_id=? GROUP BY order_id");

			ps = conn.prepareStatement(sql.toString());
			ps.setInt(1, dataType);
			ps.setInt(2, orderId);
			ps.setInt(3, productId);

			rs = ps.executeQuery();
			if (rs.next()) {
				returnCount = rs.getInt("returnCount");
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (rs != null) {
				rs.close();
			}
		}

		return Math.abs(returnCount);
	}

	/**
	 * 对商品售价从小到大排序
	 * 
	 * @param list
	 */
	private void sortDprice(List<UserOrderProductSplitHistoryBean> list) {
		// Sorts the list in place by dprice ascending; equal prices compare as 1, so their
		// relative order is not fixed.
		Collections.sort(list,
				new Comparator<UserOrderProductSplitHistoryBean>() {
					@Override
					public int compare(UserOrderProductSplitHistoryBean o1,
							UserOrderProductSplitHistoryBean o2) {
						if (o1.getDprice() - o2.getDprice() >= 0.0f) {
							return 1;
						}
						return -1;
					}
				});
	}

	/**
	 * 获取订单最近一次售后财务记录的创建时间，不存在时返回null
	 * 
	 * @param orderId
	 * @return
	 * @throws SQLException
	 */
	public String getAfterSaleCreateTime(int orderId) throws SQLException {
		// Newest finance_sell row of data type 2 for the order; JdbcUtils closes the statement and
		// result set and ignores any error from closing them.
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT create_datetime FROM finance_sell");
			sql.append(" WHERE order_id=? and data_type=2 ");
			sql.append(" ORDER BY create_datetime desc");
			sql.append(" LIMIT 1");

			ps = conn.prepareStatement(sql.toString());
			ps.setInt(1, orderId);
			rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getString("create_datetime");
			}
		} finally {
			JdbcUtils.closeStatement(ps);
			JdbcUtils.closeResultSet(rs);
		}
		return null;
	}

	/**
	 * 插入代销表的商品关联表记录
	 * 
	 * @param sellAgentBuyreturnId
	 * @param type
	 * @param productId
	 * @param count
	 * @param orderCode
	 * @param supplierId
	 * @param productLineId
	 * @param batchCode
	 * @param price
	 * @throws Exception
	 */
	public void insertSellAgentBuyReturnProduct(String sellAgentBuyreturnId,
			int type, int productId, int count, String orderCode,
			int supplierId, int productLineId, String batchCode, double price)
			throws Exception {
		// Builds the line with a new UUID, the product code looked up by id and money equal to
		// price times count, then inserts it through the bean overload. Example: price 12.5 and
		// count 4 give money 50.0.
		SellAgentBuyReturnProduct sellProduct = new SellAgentBuyReturnProduct();
		sellProduct.setId(UuidUtil.generateUuid());
		sellProduct.setSellAgentBuyreturnId(sellAgentBuyreturnId);
		sellProduct.setType(type);
		sellProduct.setProductId(productId);
		sellProduct.setProductCode(getProductCodeById(productId));
		sellProduct.setCount(count);

		sellProduct.setPrice(price);
		sellProduct.setMoney(sellProduct.getPrice() * count);
		sellProduct.setSupplierId(supplierId);
		sellProduct.setProductLineId(productLineId);
		sellProduct.setBatchCode(batchCode);

		insertSellAgentBuyReturnProduct(sellProduct);
	}

	/**
	 * 根据商品ID和订单编号，取代销出库的单价（销售时的采购价）
	 * 
	 * @param orderCode
	 * @param productId
	 * @return
	 * @throws SQLException
	 */
	public double getProductPriceByOrderCode(String orderCode, int productId)
			throws SQLException {
		// Prices a product at the supplier catalogue entry valid when the order's original sale
		// row of data type 0 was created, falling back to the entry valid now when no such row
		// exists; 0.0 when no entry covers that moment.
		double price = 0d;
		StringBuilder sql = new StringBuilder();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String createTime = "";
			sql
					.append("select t.create_datetime from finance_sell t where t.code = ? and t.data_type = 0");
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, orderCode);
			rs = ps.executeQuery();
			if (rs.next()) {
				createTime = rs.getString(1);
			}
			// The first statement and result set are closed before ps and rs are reused for the
			// price query.
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(ps);
			sql = new StringBuilder();
			sql
					.append("select p.price from supplier_purchase_price_catalogue p where p.product_id ="
							+ productId);
			// An empty createTime selects the fallback; otherwise the same time fills both bounds,
			// and both comparisons are strict.
			if (!"".equals(createTime)) {
				sql.append(" and p.start_time < ? and p.end_time > ?");
			} else {
				sql
						.append(" and p.start_time < now() and p.end_time > now() ");
			}
			ps = conn.prepareStatement(sql.toString());
			if (!"".equals(createTime)) {
				ps.setString(1, createTime);
				ps.setString(2, createTime);
			}
			rs = ps.executeQuery();
			// Only the first matching catalogue row is read, without ordering.
			if (rs.next()) {
				price = rs.getDouble(1);
			}
		} finally {
			JdbcUtils.closeStatement(ps);
			JdbcUtils.closeResultSet(rs);
		}
		return price;
	}

}
