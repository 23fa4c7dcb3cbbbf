/*
 * Contract for any source that can hand out a java.sql.Connection on demand.
 */
package com.evtetec.db.xconnection.provider;

import java.sql.Connection;

public interface ConnectionProvider{
	public Connection getConnection() ;
}
