/*
 * Does float and double arithmetic through BigDecimal built from each value's shortest decimal
 * text, so add(0.1, 0.2) gives 0.3 instead of the 0.30000000000000004 that plain double addition
 * yields.
 */
package adultadmin.util;

import java.math.BigDecimal;

/**
 * 精确的加减乘除运算（BigDecimal），float与double两种形式，调用处拿回与入参相同的类型
 */
public class Arith {

	// 未指定精度时除法保留的小数位数
	private static final int DEF_DIV_SCALE = 10;

	private Arith() {
	}

	private static BigDecimal decimal(float v) {
		return new BigDecimal(Float.toString(v));
	}

	private static BigDecimal decimal(double v) {
		return new BigDecimal(Double.toString(v));
	}

	public static float add(float v1, float v2) {
		return decimal(v1).add(decimal(v2)).floatValue();
	}

	public static double add(double v1, double v2) {
		return decimal(v1).add(decimal(v2)).doubleValue();
	}

	public static float mul(float v1, float v2) {
		return decimal(v1).multiply(decimal(v2)).floatValue();
	}

	public static float div(float v1, float v2) {
		return div(v1, v2, DEF_DIV_SCALE);
	}

	/**
	 * 除法，结果四舍五入保留scale位小数
	 */
	public static float div(float v1, float v2, int scale) {
		// Rounds half up at scale digits, e.g. div(2f, 3f, 2) gives 0.67; a zero divisor throws
		// ArithmeticException.
		return decimal(v1).divide(decimal(v2), scale, BigDecimal.ROUND_HALF_UP).floatValue();
	}

	/**
	 * 四舍五入保留scale位小数
	 */
	public static double round(double v, int scale) {
		// Rounds on the decimal text, so round(2.345, 2) gives 2.35.
		return decimal(v).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
