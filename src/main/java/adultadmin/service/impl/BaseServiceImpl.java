/*
 * Maps rows of a single table to beans by reflection and back: getXXXList builds a select and
 * fills one bean per row by matching column labels to setters, getXXX takes its first result, and
 * addXXX reads a bean's getters to build an insert. getXXXCount runs its own count query and
 * updateXXX goes through execute. Every public method takes its connection from openDbOp and hands
 * it back through releaseDbOp in a finally block, and each failure surfaces as a RuntimeException
 * naming the table.
 */
package adultadmin.service.impl;

import adultadmin.util.db.DbOperation;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * 通用的单表读写：一行对应className的一个实例，列名（下划线）对应同名的驼峰属性。
 * condition、orderBy、set为调用方给出的SQL片段，原样拼入；为空时不加。
 * useConnType为1时每次调用自行打开DbOperation并在结束后释放，否则使用传入的dbOp且不关闭它。
 */
public class BaseServiceImpl {

	/**
	 * Read on every call, so a change takes effect at once; with any value but 1, dbOp must be set
	 * first, because a null dbOp makes each call fail at getConn.
	 */
	public int useConnType;

	/**
	 * Owned by the caller: releaseDbOp never closes it, so closing it stays with whoever set it.
	 */
	public DbOperation dbOp;

	/**
	 * 分页查询，count小于0时取全部
	 */
	public ArrayList getXXXList(String condition, int index, int count, String orderBy, String table, String className) {
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(table);
		appendWhere(sql, condition);
		if (!StringUtils.isBlank(orderBy)) {
			sql.append(" order by ").append(orderBy);
		}
		// MySQL-style limit with index as offset and count as row count: index 20 and count 10
		// return rows 21 to 30 of the ordered result.
		if (count >= 0) {
			sql.append(" limit ?,?");
		}
		DbOperation op = openDbOp();
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			ps = op.getConn().prepareStatement(sql.toString());
			if (count >= 0) {
				ps.setInt(1, index);
				ps.setInt(2, count);
			}
			rs = ps.executeQuery();
			Class<?> beanClass = Class.forName(className);
			PropertyDescriptor[] properties = properties(beanClass);
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Object bean = beanClass.newInstance();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					String column = meta.getColumnLabel(i);
					// Columns with no matching writable property are skipped, and properties with
					// no column keep their Java defaults.
					PropertyDescriptor property = find(properties, toProperty(column));
					if (property != null && property.getWriteMethod() != null) {
						// read picks the getter by the property's type, so a SQL NULL lands as 0
						// in int, float, double and long properties, wrapper types included.
						property.getWriteMethod().invoke(bean, read(rs, column, property.getPropertyType()));
					}
				}
				list.add(bean);
			}
		} catch (Exception e) {
			throw new RuntimeException("查询" + table + "失败", e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(ps);
			releaseDbOp(op);
		}
		return list;
	}

	/**
	 * 取第一条，没有时为null
	 */
	public Object getXXX(String condition, String table, String className) {
		// No order by is given, so when several rows match, the one returned is whichever the
		// database yields first.
		ArrayList list = getXXXList(condition, 0, 1, null, table, className);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 以bean的属性为列插入一行，未设置的id（0）由数据库生成
	 */
	public boolean addXXX(Object bean, String table) {
		StringBuilder columns = new StringBuilder();
		StringBuilder values = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		DbOperation op = null;
		PreparedStatement ps = null;
		try {
			for (PropertyDescriptor property : properties(bean.getClass())) {
				if (property.getReadMethod() == null || property.getWriteMethod() == null) {
					continue;
				}
				Object value = property.getReadMethod().invoke(bean);
				// An id of null or 0 is left out so the table's own key generation assigns it; any
				// other id is inserted as given.
				if ("id".equals(property.getName()) && (value == null || ((Number) value).intValue() == 0)) {
					continue;
				}
				columns.append(columns.length() == 0 ? "" : ",").append('`').append(toColumn(property.getName())).append('`');
				values.append(values.length() == 0 ? "?" : ",?");
				params.add(value);
			}
			StringBuilder sql = new StringBuilder();
			sql.append("insert into ").append(table).append("(").append(columns).append(") values(").append(values).append(")");
			// The connection is opened only after reflection has succeeded; if reflection fails
			// first, op stays null, which releaseDbOp allows for.
			op = openDbOp();
			ps = op.getConn().prepareStatement(sql.toString());
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			return ps.executeUpdate() > 0;
		} catch (Exception e) {
			throw new RuntimeException("新增" + table + "失败", e);
		} finally {
			JdbcUtils.closeStatement(ps);
			releaseDbOp(op);
		}
	}

	/**
	 * set and condition are pasted in as given; a blank condition adds no where, so every row of
	 * the table is updated. Returns true when executeUpdate reports at least one row.
	 */
	public boolean updateXXX(String set, String condition, String table) {
		StringBuilder sql = new StringBuilder();
		sql.append("update ").append(table).append(" set ").append(set);
		appendWhere(sql, condition);
		return execute(sql.toString(), table) > 0;
	}

	/**
	 * field goes inside count() as given; counting a column skips rows where it is NULL, while
	 * count(*) counts them all.
	 */
	public int getXXXCount(String condition, String table, String field) {
		StringBuilder sql = new StringBuilder();
		sql.append("select count(").append(field).append(") from ").append(table);
		appendWhere(sql, condition);
		DbOperation op = openDbOp();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = op.getConn().prepareStatement(sql.toString());
			rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		} catch (Exception e) {
			throw new RuntimeException("统计" + table + "失败", e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(ps);
			releaseDbOp(op);
		}
	}

	private int execute(String sql, String table) {
		DbOperation op = openDbOp();
		PreparedStatement ps = null;
		try {
			ps = op.getConn().prepareStatement(sql);
			return ps.executeUpdate();
		} catch (Exception e) {
			throw new RuntimeException("更新" + table + "失败", e);
		} finally {
			JdbcUtils.closeStatement(ps);
			releaseDbOp(op);
		}
	}

	private void appendWhere(StringBuilder sql, String condition) {
		if (!StringUtils.isBlank(condition)) {
			sql.append(" where ").append(condition);
		}
	}

	private DbOperation openDbOp() {
		return useConnType == 1 ? new DbOperation() : dbOp;
	}

	private void releaseDbOp(DbOperation op) {
		if (useConnType == 1 && op != null) {
			op.release();
		}
	}

	private static PropertyDescriptor[] properties(Class<?> beanClass) throws Exception {
		BeanInfo info = Introspector.getBeanInfo(beanClass, Object.class);
		return info.getPropertyDescriptors();
	}

	private static PropertyDescriptor find(PropertyDescriptor[] properties, String name) {
		for (PropertyDescriptor property : properties) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}

	private static Object read(ResultSet rs, String column, Class<?> type) throws Exception {
		if (type == int.class || type == Integer.class) {
			return rs.getInt(column);
		} else if (type == float.class || type == Float.class) {
			return rs.getFloat(column);
		} else if (type == double.class || type == Double.class) {
			return rs.getDouble(column);
		} else if (type == long.class || type == Long.class) {
			return rs.getLong(column);
		} else if (type == String.class) {
			return rs.getString(column);
		}
		return rs.getObject(column);
	}

	/**
	 * notax_price -> notaxPrice
	 */
	private static String toProperty(String column) {
		StringBuilder name = new StringBuilder();
		boolean upper = false;
		// The label is lowercased first, so NOTAX_PRICE also gives notaxPrice, but a camelCase
		// label such as productId gives productid and matches no property.
		for (char c : column.toLowerCase().toCharArray()) {
			if (c == '_') {
				upper = true;
			} else {
				name.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return name.toString();
	}

	/**
	 * notaxPrice -> notax_price
	 */
	private static String toColumn(String property) {
		StringBuilder column = new StringBuilder();
		for (char c : property.toCharArray()) {
			// Each capital becomes an underscore plus its lowercase and digits pass through, so
			// productParentId1 gives product_parent_id1.
			if (Character.isUpperCase(c)) {
				column.append('_').append(Character.toLowerCase(c));
			} else {
				column.append(c);
			}
		}
		return column.toString();
	}
}
