/*
 * Concurrent map from identifier to DataSource. register is package-private, so only code in this
 * package, such as the factory, can add entries, while any caller can look one up.
 */
package com.evtetec.datasource.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * 各租户（数据库标识）已注册的数据源
 */
public class DataSourceRegistry {
	private final Map<String, DataSource> dataSources = new ConcurrentHashMap<String, DataSource>();

	/**
	 * 注册数据库标识对应的数据源，返回此前注册的数据源（没有时返回null）
	 */
	DataSource register(String identifier, DataSource dataSource) {
		// ConcurrentHashMap rejects a null key or value with NullPointerException, so both
		// arguments must be non-null.
		return dataSources.put(identifier, dataSource);
	}

	/**
	 * 获取数据库标识对应的数据源；没有注册时返回null
	 */
	public DataSource getDataSourceOfTenant(String identifier) {
		return dataSources.get(identifier);
	}
}
