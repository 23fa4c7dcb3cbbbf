/*
 * Opens a new connection on each call through DriverManager, using the driver class, URL and
 * credentials the factory set. Class.forName loads the driver first, and a failure at either step
 * is wrapped in HorizonException with the cause kept.
 */
package com.evtetec.db.xconnection.provider;

import com.evtetec.exception.HorizonException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

class ConnectionProviderJDBC implements ConnectionProvider{
	private String driverClass;
	private String url;
	private String userName;
	private String userPassword;
	
	public Connection getConnection() throws HorizonException{
		Exception exception = null;
		try {
			Class.forName(driverClass);
			return DriverManager.getConnection(url, userName, userPassword);
		} catch(ClassNotFoundException cnfEx){
			exception = cnfEx;
		}catch (SQLException sqlEx) {
			exception = sqlEx;
		}
		catch (Exception ex) {
			exception = ex;
		}
		// Reached only after one of the catches ran, so the cause is never null here.
		throw new HorizonException("未获得数据库连接。(Can't get database connection)", exception);
	}
	

	 public void setDriverClass(String driverClass) {
	    this.driverClass = driverClass;
	 }

	 public void setUrl(String url) {
	    this.url = url;
	 }

	 public void setUserName(String userName) {
	    this.userName = userName;
	 }

	 public void setUserPassword(String userPassword) {
	    this.userPassword = userPassword;
	 }

}
