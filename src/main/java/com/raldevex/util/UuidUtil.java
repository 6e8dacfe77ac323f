/*
 * Makes random 32-character hex keys by stripping the hyphens from a UUID.
 */
package com.raldevex.util;

import java.util.UUID;

/**
 * 主键生成
 */
public class UuidUtil {

	private UuidUtil() {
	}

	/**
	 * 新的随机ID（32位，不含横线）
	 */
	public static String generateUuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
