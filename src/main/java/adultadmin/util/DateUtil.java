/*
 * Formats the current time and pulls the date out of batch codes, as strings.
 */
package adultadmin.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	private DateUtil() {
	}

	/**
	 * 当前时间，yyyy-MM-dd HH:mm:ss
	 */
	public static String getNow() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * 本月第一天零点，yyyy-MM-dd HH:mm:ss
	 */
	public static String getFirstDayOfMonth() {
		// 01 and 00:00:00 are not pattern letters, so they print literally after the current year
		// and month.
		return new SimpleDateFormat("yyyy-MM-01 00:00:00").format(new Date());
	}

	/**
	 * 批次号首字母后的日期，如S20261217001得2026-12-17
	 */
	public static String getDateByCode(String code) {
		// Codes under nine characters throw StringIndexOutOfBoundsException.
		String date = code.substring(1, 9);
		return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8);
	}
}
