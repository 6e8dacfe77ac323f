/*
 * Shared JUnit base that gives each test an empty database on a fresh DbOperation connection, plus
 * small JDBC helpers that seed rows and read them back as maps keyed by column label. The first
 * @Before in the JVM drops every table and runs schema.sql. Later ones only truncate, and @After
 * releases the connection. run() obtains the service from the factory, so subclasses also exercise
 * the factory's choice of service.
 */
package com.raldevex.components;

import adultadmin.util.db.DbOperation;

import com.raldevex.components.bean.BaseProductInfo;
import com.raldevex.components.factory.FinanceBaseDataServiceFactory;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;

/**
 * 测试基类：首次加载schema.sql到干净的库，之后每个测试前清空所有表
 */
public abstract class FinanceTestBase {

	/**
	 * The field is static on the abstract base, so every subclass in the JVM shares one flag and
	 * the schema loads once per run, not once per class.
	 */
	private static boolean schemaLoaded = false;

	protected DbOperation dbOp;

	protected Connection conn;

	@Before
	public void resetDatabase() throws Exception {
		dbOp = new DbOperation();
		conn = dbOp.getConn();
		Statement st = conn.createStatement();
		List<String> tables = new ArrayList<String>();
		// The names are collected and the result set closed before any drop or truncate runs on
		// the same Statement. Executing again on a Statement closes its open ResultSet.
		ResultSet rs = st.executeQuery("show tables");
		while (rs.next()) {
			tables.add(rs.getString(1));
		}
		rs.close();
		for (String table : tables) {
			st.execute(schemaLoaded ? "truncate table " + table : "drop table " + table);
		}
		if (!schemaLoaded) {
			InputStream in = getClass().getResourceAsStream("/schema.sql");
			// The "\A" delimiter makes Scanner return the whole stream as one token.
			String schema = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			// The schema is split on each ';'. A piece that is empty once lines starting with '--'
			// are removed is skipped, such as the tail after the last statement.
			for (String sql : schema.split(";")) {
				if (sql.replaceAll("(?m)^--.*$", "").trim().length() > 0) {
					st.execute(sql);
				}
			}
			// The flag is set only after the schema has loaded without throwing. A failed load
			// leaves it false, so the next test drops everything and retries.
			schemaLoaded = true;
		}
		st.close();
	}

	@After
	public void closeDatabase() {
		dbOp.release();
	}

	/**
	 * 插入一行，返回生成的id
	 */
	protected int insert(String table, String columns, Object... values) throws Exception {
		// There is one placeholder per value, so columns must name exactly as many columns as
		// values are given, in the same order.
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			marks.append(i == 0 ? "?" : ",?");
		}
		PreparedStatement ps = conn.prepareStatement("insert into " + table + "(" + columns + ") values(" + marks + ")",
				Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
		ps.executeUpdate();
		ResultSet rs = ps.getGeneratedKeys();
		// Returns 0 when no generated key comes back.
		int id = rs.next() ? rs.getInt(1) : 0;
		ps.close();
		return id;
	}

	/**
	 * 查询结果，每行一个列名到值的Map
	 */
	protected List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		ResultSet rs = ps.executeQuery();
		ResultSetMetaData meta = rs.getMetaData();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		while (rs.next()) {
			Map<String, Object> row = new HashMap<String, Object>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				// Keys are column labels, so an alias or cast expression in the SQL becomes the
				// key.
				row.put(meta.getColumnLabel(i), rs.getObject(i));
			}
			list.add(row);
		}
		ps.close();
		return list;
	}

	/**
	 * 第一行第一列的值
	 */
	protected Object value(String sql, Object... params) throws Exception {
		List<Map<String, Object>> list = rows(sql, params);
		// Meant for one-column queries. The row is a HashMap, so with several columns which value
		// comes back is not fixed. Returns null when no row matches.
		return list.isEmpty() ? null : list.get(0).values().iterator().next();
	}

	protected double number(String sql, Object... params) throws Exception {
		Object v = value(sql, params);
		// Both "no row" and an SQL NULL, such as sum() over no rows, read as 0.
		return v == null ? 0 : ((Number) v).doubleValue();
	}

	/**
	 * 像调用方一样经工厂取服务并调用
	 */
	protected void run(int cardType, String code, int stockType, int stockArea, BaseProductInfo... items) throws Exception {
		// A card type the factory does not serve yields null here, and the call then throws
		// NullPointerException.
		FinanceBaseDataServiceFactory.constructFinanceBaseDataService(cardType, conn)
				.acquireFinanceBaseData(Arrays.asList(items), code, 1, stockType, stockArea);
	}

	/**
	 * 商品ID、货位ID、数量、价格（出入库数量与价格都设为同一值）
	 */
	protected BaseProductInfo item(int productId, int productStockId, int count, float price) {
		// Every in/out count and price, plus price and no-tax price, gets the same value, so a
		// test does not depend on which of them a given service reads.
		BaseProductInfo info = new BaseProductInfo();
		info.setId(productId);
		info.setProductStockId(productStockId);
		info.setInCount(count);
		info.setOutCount(count);
		info.setInPrice(price);
		info.setOutPrice(price);
		info.setPrice(price);
		info.setNotaxPrice(price);
		return info;
	}

	/**
	 * 商品及其财务商品行
	 */
	protected int product(String code, float price, float notaxPrice, int count) throws Exception {
		// Every product gets catalog parents 11, 12 and 13, and price is stored as product.price5.
		// The finance sums are price × count, so product("P1", 10, 8.5f, 2) gives 20 and 17.
		int id = insert("product", "code,parent_id1,parent_id2,parent_id3,price5", code, 11, 12, 13, price);
		insert("finance_product", "product_id,price,notax_price,price_sum,notax_price_sum,count_sum",
				id, price, notaxPrice, price * count, notaxPrice * count, count);
		return id;
	}

	protected int batch(String code, int productId, float price, float tax, int count, int stockType, int stockArea,
			String createDatetime, int supplierId) throws Exception {
		// The no-tax price is derived: 11.7 with tax 0.17 gives 11.7 / 1.17 = 10.
		return insert("stock_batch", "code,product_id,price,notax_price,batch_count,stock_area,stock_type,create_datetime,supplier_id,tax",
				code, productId, price, price / (1 + tax), count, stockArea, stockType, createDatetime, supplierId, tax);
	}
}
