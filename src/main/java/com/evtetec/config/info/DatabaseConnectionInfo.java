/*
 * Read-only view of one database connection setting: identity, database and connection type, LOB
 * handling, either a JNDI name or driver, URL and credentials, and pool sizing.
 */
package com.evtetec.config.info;

public interface DatabaseConnectionInfo {
	
	String getIdentifier();
	
	String getDatabaseType();
	
	String getConnectionType();
	
	String getLobProcessorClass();
	
	int getLobBufferSize();
	
	String getJndiName();
	
	String getDriverClass();
	
	String getUrl();
	
	String getUserName();
	
	String getUserPassword();
	
	boolean isDefault();
	
	boolean isJndiConnectionType();
	
	int getMaxPoolSize();
	
	int getMinPoolSize();
	
	int getInitialPoolSize();
	
	int getMaxIdelTime();
	
}
