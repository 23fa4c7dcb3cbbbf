/*
 * Builds a pooled DataSource from one connection info, stores it in the shared registry and, when
 * a dynamic data source has been set, adds it there as a routing target. The singleton keeps both
 * objects, so setDynamicDataSource must run before createDataSourceRegistry for a tenant to become
 * routable. Registering an identifier again replaces its pool and closes the old one after the new
 * one is in place.
 */
package com.evtetec.datasource.registry;

import com.evtetec.config.info.DatabaseConnectionInfo;
import com.evtetec.datasource.DynamicDataSource;
import com.evtetec.exception.DataSourceCreationException;
import com.evtetec.exception.DataSourceRegistryException;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据源注册工厂：按数据库连接配置信息创建连接池，注册到数据源注册表中，
 * 并加入动态数据源的路由目标
 */
public enum DataSourceRegistryFactory {
	/**
	 * Single enum constant, so every caller shares one registry and one dynamic data source.
	 */
	INSTANCE;

	private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceRegistryFactory.class);

	private final DataSourceRegistry dataSourceRegistry = new DataSourceRegistry();

	/**
	 * Stays null until setDynamicDataSource is called; while it is null, pools are only put in the
	 * registry.
	 */
	private DynamicDataSource dynamicDataSource;

	public DataSourceRegistry getDataSourceRegistry() {
		return dataSourceRegistry;
	}

	public void setDynamicDataSource(DynamicDataSource dynamicDataSource) {
		this.dynamicDataSource = dynamicDataSource;
	}

	/**
	 * 创建数据库标识对应的连接池并注册；设置了动态数据源时，同时加入其路由目标
	 */
	public void createDataSourceRegistry(DatabaseConnectionInfo info) {
		String identifier = info.getIdentifier();
		DataSource dataSource;
		try {
			PoolProperties properties = new PoolProperties();
			properties.setName(identifier);
			properties.setDriverClassName(info.getDriverClass());
			properties.setUrl(info.getUrl());
			properties.setUsername(info.getUserName());
			properties.setPassword(info.getUserPassword());
			// Each size is applied only when positive. For example, maxPoolSize 2 gives max active
			// 2 and max idle 2, which the JNDI test reads back as getMaxActive() == 2.
			if (info.getInitialPoolSize() > 0) {
				properties.setInitialSize(info.getInitialPoolSize());
			}
			if (info.getMinPoolSize() > 0) {
				properties.setMinIdle(info.getMinPoolSize());
			}
			if (info.getMaxPoolSize() > 0) {
				properties.setMaxActive(info.getMaxPoolSize());
				properties.setMaxIdle(info.getMaxPoolSize());
			}
			if (info.getMaxIdelTime() > 0) {
				// 最大空闲时间，单位：秒
				properties.setMinEvictableIdleTimeMillis(info.getMaxIdelTime() * 1000);
			}
			// Any RuntimeException thrown while the properties or the pool are built is logged and
			// rethrown as DataSourceCreationException, and nothing is registered.
			dataSource = new DataSource(properties);
		} catch (RuntimeException ex) {
			LOGGER.error("创建数据源失败，identifier: " + identifier);
			throw new DataSourceCreationException(ex, "", "创建数据源失败(Can't create the data source)，identifier: " + identifier);
		}

		// Stores the new pool first and keeps the one it replaced, so that the old pool can be
		// closed only after lookups already return the new one.
		javax.sql.DataSource previous = dataSourceRegistry.register(identifier, dataSource);
		if (dynamicDataSource != null) {
			try {
				dynamicDataSource.addTargetDataSource(identifier, dataSource);
			} catch (RuntimeException ex) {
				LOGGER.error("注册动态数据源失败，identifier: " + identifier);
				throw new DataSourceRegistryException(ex, "", "注册动态数据源失败(Can't register the data source)，identifier: " + identifier);
			}
		}
		// Only a Tomcat pool is closed here; a null result (first registration) or any other
		// DataSource type fails the instanceof test and is left untouched.
		if (previous instanceof DataSource) {
			// 重新注册时关闭原来的连接池
			((DataSource) previous).close();
		}
	}
}
