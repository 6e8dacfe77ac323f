/*
 * Opens one JDBC connection per instance from the url, user and password in db.properties at the
 * classpath root, hands it out through getConn and closes it in release.
 */
package adultadmin.util.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * 数据库操作：持有一个JDBC连接，按db.properties（url, user, password）打开
 */
public class DbOperation {

	private Connection conn;

	public DbOperation() {
		Properties settings = new Properties();
		InputStream in = DbOperation.class.getResourceAsStream("/db.properties");
		try {
			// A missing file is turned into an IOException so it is wrapped the same way as a read
			// failure.
			if (in == null) {
				throw new IOException("找不到db.properties");
			}
			settings.load(in);
			conn = DriverManager.getConnection(settings.getProperty("url"),
					settings.getProperty("user"), settings.getProperty("password"));
		} catch (IOException e) {
			throw new RuntimeException("读取数据库配置失败", e);
		} catch (SQLException e) {
			throw new RuntimeException("打开数据库连接失败", e);
		} finally {
			if (in != null) {
				try {
					// A failure closing the stream is ignored so it cannot replace the result of
					// opening the connection.
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public Connection getConn() {
		return conn;
	}

	/**
	 * 关闭连接
	 */
	public void release() {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException("关闭数据库连接失败", e);
		}
	}
}
