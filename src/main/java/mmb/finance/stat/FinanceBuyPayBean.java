/*
 * Holds one finance_buy_pay row, a purchase payment with its bill and order codes, supplier,
 * money, pay and settlement modes, tax points, carriage and margin line. It also offers a static
 * lookup of a purchase order's first-level margin line, which opens and closes its own connection.
 */
package mmb.finance.stat;

import adultadmin.util.db.DbOperation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.support.JdbcUtils;

/**
 * 财务采购付款（finance_buy_pay）
 */
public class FinanceBuyPayBean {

	private int id;
	private String billsNumCode;	//单据号
	private int supplierId;	//供应商ID
	private String buyOrderCode;	//采购单号
	private double money;	//金额
	private String createDatetime;
	private int type;	//采购方式
	private int applyType;
	private int payMode;	//付款方式
	private int paySource;
	private String adjustCode;	//调整单号
	/**
	 * taxPoint and tax are separate fields; nothing here derives one from the other.
	 */
	private float taxPoint;	//扣税点
	private int balanceMode;	//结算方式
	private float carriage;	//运费
	/**
	 * getProductLine below gives a value of this kind for a purchase order and supplier.
	 */
	private int productLineId;	//一级毛利
	private float tax;	//税点

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getBillsNumCode() {
		return billsNumCode;
	}
	public void setBillsNumCode(String billsNumCode) {
		this.billsNumCode = billsNumCode;
	}
	public int getSupplierId() {
		return supplierId;
	}
	public void setSupplierId(int supplierId) {
		this.supplierId = supplierId;
	}
	public String getBuyOrderCode() {
		return buyOrderCode;
	}
	public void setBuyOrderCode(String buyOrderCode) {
		this.buyOrderCode = buyOrderCode;
	}
	public double getMoney() {
		return money;
	}
	public void setMoney(double money) {
		this.money = money;
	}
	public String getCreateDatetime() {
		return createDatetime;
	}
	public void setCreateDatetime(String createDatetime) {
		this.createDatetime = createDatetime;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getApplyType() {
		return applyType;
	}
	public void setApplyType(int applyType) {
		this.applyType = applyType;
	}
	public int getPayMode() {
		return payMode;
	}
	public void setPayMode(int payMode) {
		this.payMode = payMode;
	}
	public int getPaySource() {
		return paySource;
	}
	public void setPaySource(int paySource) {
		this.paySource = paySource;
	}
	public String getAdjustCode() {
		return adjustCode;
	}
	public void setAdjustCode(String adjustCode) {
		this.adjustCode = adjustCode;
	}
	public float getTaxPoint() {
		return taxPoint;
	}
	public void setTaxPoint(float taxPoint) {
		this.taxPoint = taxPoint;
	}
	public int getBalanceMode() {
		return balanceMode;
	}
	public void setBalanceMode(int balanceMode) {
		this.balanceMode = balanceMode;
	}
	public float getCarriage() {
		return carriage;
	}
	public void setCarriage(float carriage) {
		this.carriage = carriage;
	}
	public int getProductLineId() {
		return productLineId;
	}
	public void setProductLineId(int productLineId) {
		this.productLineId = productLineId;
	}
	public float getTax() {
		return tax;
	}
	public void setTax(float tax) {
		this.tax = tax;
	}

	/**
	 * 采购单（编号与供应商）所属的一级毛利，取法同BaseService.getProductLineIdByBuyOrder，没有时为0
	 * @param buyOrderCode 采购单编号
	 * @param supplierId 供应商ID（buy_order.proxy_id）
	 * @return 一级毛利ID
	 */
	public static int getProductLine(String buyOrderCode, int supplierId) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT plc.product_line_id productLineId");
		sql.append(" FROM buy_order bo");
		sql.append(" JOIN buy_order_product bop on bop.buy_order_id=bo.id");
		sql.append(" JOIN product p on bop.product_id=p.id");
		// A product matches when its first- or second-level parent is a catalog mapped to a line,
		// so one order can match several lines.
		sql.append(" JOIN product_line_catalog plc on (plc.catalog_id=p.parent_id1 or plc.catalog_id=p.parent_id2)");
		// LIMIT 1 with no order by keeps only the first row the database returns, so an order
		// whose products fall under several lines gets one of them, not a fixed one.
		sql.append(" where bo.code=? and bo.proxy_id=? LIMIT 1");
		int productLineId = 0;
		// Opens a fresh connection on each call, separate from any connection and transaction the
		// caller holds; if opening fails, the RuntimeException from DbOperation leaves before the
		// try, with nothing to release.
		DbOperation dbOp = new DbOperation();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = dbOp.getConn().prepareStatement(sql.toString());
			ps.setString(1, buyOrderCode);
			ps.setInt(2, supplierId);
			rs = ps.executeQuery();
			if (rs.next()) {
				productLineId = rs.getInt("productLineId");
			}
		} catch (SQLException e) {
			throw new RuntimeException("查询采购单一级毛利失败", e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(ps);
			dbOp.release();
		}
		return productLineId;
	}

}
