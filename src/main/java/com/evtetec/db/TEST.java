/*
 * Manual check that wires one data source under the identifier system, registers it, installs the
 * operators, and prints one table's column metadata through Access. makeDataSource must run first,
 * because Access has no operators until DBOperatorProxy.setTargetAccessMap is called at its end.
 */
package com.evtetec.db;

import com.evtetec.datasource.DynamicDataSource;
import com.evtetec.datasource.config.impl.DatabaseConnectionInfoImpl;
import com.evtetec.datasource.registry.DataSourceRegistryFactory;
import com.evtetec.db.module.TableColumn;
import com.evtetec.db.xconnection.provider.ConnectionProviderFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.tomcat.jdbc.pool.DataSource;

public class TEST {
	public static void main(String[] args) {
		makeDataSource();
		// Passes false for isToLowerCase and names the system identifier explicitly. The raw Map
		// from Access is assigned to a typed Map, an unchecked conversion.
		Map<String, TableColumn> m=Access.getTableColumnMsg("TW_DEMO",false, "system");
		for(String key:m.keySet()){
			System.out.println(key+"==="+m.get(key));
		}
		
	}
	
	private static void makeDataSource(){
		// Connection settings come from the system properties db.driver, db.url, db.user,
		// db.password and db.type, with built-in defaults used when a property is unset.
		String driver=System.getProperty("db.driver", "oracle.jdbc.driver.OracleDriver");
		String url=System.getProperty("db.url", "jdbc:oracle:thin:@203.0.113.10:1521:orcl");
		String user=System.getProperty("db.user", "demo_user");
		String password=System.getProperty("db.password", "DB_PASSWORD");
		DatabaseConnectionInfoImpl info=new DatabaseConnectionInfoImpl();
		info.setConnectionType("DBCP");
		info.setDatabaseType(System.getProperty("db.type", "ORACLE"));
		info.setDriverClass(driver);
		info.setIdentifier("system");
		info.setInitialPoolSize(1);
		info.setIsDefault(true);
		// 1024*1024 = 1,048,576.
		info.setLobBufferSize(1024*1024);
		info.setLobProcessorClass("com.evtetec.db.xlob.XlobProcessorImpl4Oracle");
		info.setUserName(user);
		info.setUserPassword(password);

		info.setUrl(url);
		
		DataSource defaultDataSource=new DataSource();
		defaultDataSource.setDriverClassName(driver);
		defaultDataSource.setUrl(url);
		defaultDataSource.setUsername(user);
		defaultDataSource.setPassword(password);
		
		DynamicDataSource dataSource=new DynamicDataSource();
		dataSource.setDatabaseConnectionInfo(info);
		Map<Object,Object> targetDataSources=new HashMap<Object,Object>();
		// The same name, system, serves as the identifier on info and as the key of the target
		// pool.
		targetDataSources.put("system", defaultDataSource);
		dataSource.setTargetDataSources(targetDataSources);
		dataSource.setDefaultTargetDataSource(defaultDataSource);
		
		
		DataSourceRegistryFactory.INSTANCE.setDynamicDataSource(dataSource);
		
		
		ConnectionProviderFactory.getInstance().setDatabaseConnectionInfo(info);
		
		
		// The target map has no query, update or saveobject keys, so init installs the default
		// operators into Access.
		DBOperatorProxy.getInstance().setTargetAccessMap(targetDataSources);
	}
}
