/*
 * Generates one stock batch code per product on an overflow order and passes it, with the
 * product's prices, incoming count and stock location, to dealBy. A code is Q, then the current
 * date as eight digits, then a sequence number, worked out from what the stock_batch table already
 * holds for that day. Code generation and the dealBy call run inside one synchronized block on the
 * shared static CODE_Lock, so concurrent callers in this JVM never read the same last code.
 * getStockBatchCode relies on the two query helpers, both run on the connection given to the
 * constructor.
 */
package com.raldevex.components.service;

import com.raldevex.components.bean.BaseProductInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 报溢基础数据
 */
public class ByBaseData extends BaseService implements FinanceBaseDataService {

	private static Log log = LogFactory.getLog("debug.Log");
	
	/**
	 * Zero-length array used only as a monitor; being static, it serializes batch-code generation
	 * across every ByBaseData instance in the JVM, but not across separate processes.
	 */
	public static final byte[] CODE_Lock = new byte[0];// 批次号同步控制

	/**
	 * Every query in this class goes through the connection stored here by the base class.
	 */
	public ByBaseData(Connection conn) {
		super.setConn(conn);
	}

	@Override
	public void acquireFinanceBaseData(
			List<BaseProductInfo> baseProductInfoList,
			String code,
			int userId, int stockType, int stockArea)
			throws Exception {
		StringBuilder logs = new StringBuilder();
		logs.append("报溢：{");
		logs.append("code=").append(code).append(",");
		logs.append("userId=").append(userId).append(",");
		logs.append("stockType=").append(stockType).append(",");
		logs.append("stockArea=").append(stockArea).append(",");
		logs.append("productInfoList=").append(baseProductInfoList).append("}");
		// The arguments are logged before any database work, so a failing call still leaves a
		// record of its input.
		log.info(logs);
		
		//报溢单产品
		for(BaseProductInfo base : baseProductInfoList) {
			// The lock is held until the new batch row is inserted, so that the next caller reads
			// this code as the last one.
			synchronized (CODE_Lock) {
				//生成批次号
				String batchCode = getStockBatchCode();
				// Each product gets its own freshly generated batch code, passed together with the
				// order code.
				dealBy(base.getId(), base.getPrice(), base.getNotaxPrice(),
						base.getInCount(), stockArea, stockType,
						base.getProductStockId(), batchCode, code, userId);
			}
		}
	}
	
	/**
	 * 获取库存批次编号
	 */
	private String getStockBatchCode() throws Exception {
		String code = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();

		// Formatting the full timestamp and keeping its first ten characters leaves the date part;
		// removing the dashes gives Q followed by eight digits.
		code = "Q" + sdf.format(cal.getTime()).substring(0, 10).replace("-", "");
		// Java monitors are reentrant, so this succeeds while the caller already holds CODE_Lock,
		// and it still guards any direct caller.
		synchronized (CODE_Lock) {
			String existingCode = queryStockBatch(" code like '" + code + "%'");
			// queryStockBatch returns an empty string when nothing matches, so the day's first
			// batch gets suffix 001.
			if (existingCode == null || existingCode.equals("")) {
				code += "001";
			} else {
				// The row with the highest id among today's codes supplies the last suffix used.
				int maxId = queryMaxIdBatch(" id>0 and code like '" + code
						+ "%'");
				String maxCode = queryStockBatch("id=" + maxId);
				// The next number is the suffix after the date plus one, so a code ending 042 yields
				// 043. After 999 the suffix grows to four digits.
				int number = Integer.parseInt(maxCode.substring(code
						.length()));
				number ++;
				code += String.format("%03d", number);
			}
		}

		return code;
	}
	
	/**
	 * 根据条件查询库存批次
	 * @param where
	 * @return
	 * @throws Exception
	 */
	private String queryStockBatch(
			String where) throws Exception {
		// Returns the code of the last row the query yields, or an empty string when there is
		// none; the where clause is appended as given.
		StringBuilder sql = new StringBuilder();
		sql.append("select code from stock_batch where ");
		sql.append(where);
		
		String code = "";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = super.getConn().prepareStatement(sql.toString());
			rs = ps.executeQuery();
			while(rs.next()) {
				code = rs.getString("code");
			}
		} finally {
			if(ps != null) ps.close();
			if(rs != null) rs.close();
		}
		return code;
	}
	
	/**
	 * 查询ID最大库存批次
	 * @param where
	 * @return
	 * @throws Exception
	 */
	private int queryMaxIdBatch(
			String where) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("select max(id) maxId from stock_batch where ");
		sql.append(where);
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		// max(id) always yields one row; when nothing matches it is SQL NULL, which getInt reads
		// as 0.
		int maxId = 0;
		try {
			ps = super.getConn().prepareStatement(sql.toString());
			rs = ps.executeQuery();
			while(rs.next()) {
				maxId = rs.getInt("maxId");
			}
		} finally {
			if(ps != null) ps.close();
			if(rs != null) rs.close();
		}
		return maxId;
	}

}
