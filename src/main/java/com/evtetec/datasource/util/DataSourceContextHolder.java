/*
 * Keeps one database identifier per thread in a ThreadLocal, which the routing data source reads
 * on every lookup.
 */
package com.evtetec.datasource.util;

/**
 * 保存当前线程所使用的数据库标识（租户），供数据源路由使用
 */
public class DataSourceContextHolder {
	private static final ThreadLocal<String> contextHolder = new ThreadLocal<String>();

	private DataSourceContextHolder() {
	}

	public static void setDataSourceType(String dataSourceType) {
		// The value stays on the thread until it is set again, and null restores the fallback
		// identifier.
		contextHolder.set(dataSourceType);
	}

	public static String getDataSourceType() {
		return contextHolder.get();
	}
}
