/*
 * Static string check helpers; the private constructor prevents instances.
 */
package com.evtetec.utils;

public class StringUtil {
	private StringUtil() {
	}

	/**
	 * 字符串不为null且不是空白字符串时返回true
	 */
	public static boolean hasValue(String str) {
		// Whitespace-only input such as "  " gives false because trim strips it.
		return str != null && str.trim().length() > 0;
	}
}
