/*
 * Yields a fresh random version-4 UUID on every toString call, with its four hyphens dropped.
 */
package com.evtetec.db;

import java.util.UUID;

/**
 * 主键生成器：每次调用toString()都返回一个新的唯一标识（32位十六进制字符）
 */
public class UUIDGenerator {

	@Override
	public String toString() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
