/*
 * Mutable bean holding one database's connection settings under an identifier. The registry
 * factory reads the driver, URL, credentials and pool sizes from it to build a connection pool,
 * and the tests read the type, LOB settings and default flag back through the helper classes. No
 * setter checks its input, so null, negative or duplicate values are stored as given and only
 * their readers decide what they mean.
 */
package com.evtetec.datasource.config.impl;

import com.evtetec.config.info.DatabaseConnectionInfo;

/**
 * 数据库连接配置信息
 */
public class DatabaseConnectionInfoImpl implements DatabaseConnectionInfo {

	/**
	 * Key under which the pool is stored in the registry map, so a lookup must match it exactly;
	 * the tests show "PGMAIN" not finding "pgMain".
	 */
	private String identifier;
	private String databaseType;
	/**
	 * Only "JNDI", in any letter case, makes isJndiConnectionType true; the test helpers set
	 * "JDBC", and one test sets lower-case "jndi".
	 */
	private String connectionType;
	private String lobProcessorClass;
	private int lobBufferSize;
	private String jndiName;
	private String driverClass;
	private String url;
	private String userName;
	private String userPassword;
	/**
	 * Written through setIsDefault rather than setDefault; the tests mark one registered info this
	 * way and then expect its identifier as the default.
	 */
	private boolean isDefault;
	/**
	 * The registry factory copies each pool size only when it is greater than zero, so 0 leaves
	 * the pool library's own default; maxPoolSize sets both the maximum active and the maximum
	 * idle counts.
	 */
	private int maxPoolSize;
	private int minPoolSize;
	private int initialPoolSize;
	/**
	 * Idle time in seconds: the factory multiplies it by 1000 for the pool's minimum evictable
	 * idle time, so 30 becomes 30000 ms, and 0 or less leaves the pool default.
	 */
	private int maxIdelTime;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(String databaseType) {
		this.databaseType = databaseType;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	public String getLobProcessorClass() {
		return lobProcessorClass;
	}

	public void setLobProcessorClass(String lobProcessorClass) {
		this.lobProcessorClass = lobProcessorClass;
	}

	public int getLobBufferSize() {
		return lobBufferSize;
	}

	public void setLobBufferSize(int lobBufferSize) {
		this.lobBufferSize = lobBufferSize;
	}

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * 连接类型为JNDI（不区分大小写）时返回true
	 */
	public boolean isJndiConnectionType() {
		return "JNDI".equalsIgnoreCase(connectionType);
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public int getMinPoolSize() {
		return minPoolSize;
	}

	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}

	public int getInitialPoolSize() {
		return initialPoolSize;
	}

	public void setInitialPoolSize(int initialPoolSize) {
		this.initialPoolSize = initialPoolSize;
	}

	public int getMaxIdelTime() {
		return maxIdelTime;
	}

	public void setMaxIdelTime(int maxIdelTime) {
		this.maxIdelTime = maxIdelTime;
	}
}
