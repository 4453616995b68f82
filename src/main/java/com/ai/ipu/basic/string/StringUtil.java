/*
 * A null-safe emptiness check for strings, in which whitespace-only strings count as not empty.
 */
package com.ai.ipu.basic.string;

/**
 * 字符串工具
 */
public class StringUtil {

	/** null或空字符串 */
	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}
}
