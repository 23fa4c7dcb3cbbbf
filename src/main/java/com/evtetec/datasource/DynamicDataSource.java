/*
 * Routes each JDBC call to a tenant data source chosen by the calling thread's identifier, read
 * from DataSourceContextHolder, and falls back to the identifier of the configured connection
 * info. Tenants are kept in one concurrent map that is handed to Spring, and addTargetDataSource
 * re-initialises routing so that an entry added at run time takes effect.
 */
package com.evtetec.datasource;

import com.evtetec.config.info.DatabaseConnectionInfo;
import com.evtetec.datasource.util.DataSourceContextHolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源：按当前线程的数据库标识路由到对应租户的数据源；
 * 当前线程没有设置标识时，使用setDatabaseConnectionInfo所给配置信息的标识
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

	/**
	 * This same instance is always passed to the parent, so later puts land in the map Spring
	 * reads. ConcurrentHashMap rejects null keys and values with a NullPointerException.
	 */
	private final Map<Object, Object> targetDataSources = new ConcurrentHashMap<Object, Object>();

	private DatabaseConnectionInfo databaseConnectionInfo;

	public void setDatabaseConnectionInfo(DatabaseConnectionInfo databaseConnectionInfo) {
		this.databaseConnectionInfo = databaseConnectionInfo;
	}

	@Override
	public void setTargetDataSources(Map<Object, Object> targetDataSources) {
		// Clearing first means the call replaces every tenant rather than merging with the
		// existing ones.
		this.targetDataSources.clear();
		this.targetDataSources.putAll(targetDataSources);
		super.setTargetDataSources(this.targetDataSources);
	}

	/**
	 * 增加（或替换）一个租户的数据源，并重新初始化路由
	 */
	public void addTargetDataSource(String identifier, DataSource dataSource) {
		this.targetDataSources.put(identifier, dataSource);
		super.setTargetDataSources(this.targetDataSources);
		// The parent resolves its lookup table only in afterPropertiesSet, so without this call
		// the new identifier would not be routable.
		afterPropertiesSet();
	}

	@Override
	protected Object determineCurrentLookupKey() {
		String identifier = DataSourceContextHolder.getDataSourceType();
		// If both the thread value and the info are absent, the key is null and Spring uses its
		// default target data source, if one is set.
		if (identifier == null && databaseConnectionInfo != null) {
			identifier = databaseConnectionInfo.getIdentifier();
		}
		return identifier;
	}
}
