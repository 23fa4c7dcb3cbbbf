/*
 * Static lookups of database configuration by identifier, read from the ConnectionProviderFactory
 * singleton on every call. The methods that take an identifier throw InvalidIdentifierException
 * when the factory returns no entry for it. The default-identifier lookup returns null instead,
 * and the list method returns whatever the factory gives.
 */
package com.evtetec.db;

import com.evtetec.config.info.DatabaseConnectionInfo;
import com.evtetec.db.xconnection.InvalidIdentifierException;
import com.evtetec.db.xconnection.provider.ConnectionProviderFactory;

import java.util.List;

/**
 * DB配置的帮助类，用于获取相应的配置信息
 */
public class DBConfigInfoHelper {
	/**
	 * Private constructor stops instantiation; every member is static.
	 */
	private DBConfigInfoHelper(){}
	
	/**
	 * 获取数据库类型
	 */
	public static String getDatabaseType(String identifier) throws InvalidIdentifierException{
		ConnectionProviderFactory providerFactory=ConnectionProviderFactory.getInstance();
		// The factory is consulted on each call, so configuration set on the factory later, as
		// TEST does, is seen by the next lookup.
		DatabaseConnectionInfo dbConnInfo=providerFactory.getDatabaseConnectionInfo(identifier);
		if(dbConnInfo!=null){
			return dbConnInfo.getDatabaseType();
		}else{
			// A missing entry is an error here rather than a null result, unlike
			// getDefaultDatabaseIdentifier.
			throw new InvalidIdentifierException("没有相应标识对应的数据库配置信息；请注意该标识区分大小写。(No suited db-config-info with the appointed identifier; Attention: the identifier is sensitive case)。identifier："+identifier);
		}
	}
	
	/**
	 * 获取默认的数据库的数据标识的值；没有默认配置时返回null
	 */
	public static String getDefaultDatabaseIdentifier(){
		ConnectionProviderFactory providerFactory=ConnectionProviderFactory.getInstance();
		DatabaseConnectionInfo dbConnInfo=providerFactory.getDefaultDatabaseConnectionInfo();
		if(dbConnInfo!=null){
			// Access uses this as its fallback identifier, so a null here leaves Access calls
			// without an identifier.
			return dbConnInfo.getIdentifier();
		}
		return null;
	}
	
	/**
	 * 获取数据库的操作Lob类型数据的实现类类名
	 */
	public static String getLobProcessorClass(String identifier) throws InvalidIdentifierException{
		ConnectionProviderFactory providerFactory=ConnectionProviderFactory.getInstance();
		DatabaseConnectionInfo dbConnInfo=providerFactory.getDatabaseConnectionInfo(identifier);
		if(dbConnInfo!=null){
			return dbConnInfo.getLobProcessorClass();
		}else{
			throw new InvalidIdentifierException("没有相应标识对应的数据库配置信息；请注意该标识区分大小写。(No suited db-config-info with the appointed identifier; Attention: the identifier is sensitive case)。identifier："+identifier);
		}
	}

	/**
	 * 获取数据库操作Lob时所需缓冲区大小的值
	 */
	public static int getLobBufferSize(String identifier) throws InvalidIdentifierException{
		ConnectionProviderFactory providerFactory=ConnectionProviderFactory.getInstance();
		DatabaseConnectionInfo dbConnInfo=providerFactory.getDatabaseConnectionInfo(identifier);
		if(dbConnInfo!=null){
			// Returned as an int exactly as configured; TEST sets 1024*1024, that is 1,048,576.
			return dbConnInfo.getLobBufferSize();
		}else{
			throw new InvalidIdentifierException("没有相应标识对应的数据库配置信息；请注意该标识区分大小写。(No suited db-config-info with the appointed identifier; Attention: the identifier is sensitive case)。identifier："+identifier);
		}
	}
	
	/**
	 * 获取包含所有信息的类
	 */
	public static DatabaseConnectionInfo getDatabaseConnectionInfo(String identifier) throws InvalidIdentifierException{
		ConnectionProviderFactory providerFactory=ConnectionProviderFactory.getInstance();
		DatabaseConnectionInfo dbConnInfo=providerFactory.getDatabaseConnectionInfo(identifier);
		if(dbConnInfo!=null){
			return dbConnInfo;
		}else{
			throw new InvalidIdentifierException("没有相应标识对应的数据库配置信息；请注意该标识区分大小写。(No suited db-config-info with the appointed identifier; Attention: the identifier is sensitive case)。identifier："+identifier);
		}
	}
	
	/**
	 * 获取系统所有DB连接提供信息
	 */
	public static List<DatabaseConnectionInfo> getAllDatabaseConnectionInfo(){
		ConnectionProviderFactory providerFactory=ConnectionProviderFactory.getInstance();
		return providerFactory.getAllDatabaseConnectionInfo();
	}
}
