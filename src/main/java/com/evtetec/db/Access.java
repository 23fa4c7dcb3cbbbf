/*
 * Static facade that routes update, query, Lob and table-metadata calls to one of five operator
 * objects held in static fields. Most operations come as families of overloads: the shorter ones
 * fill in the database identifier from getDefDbIdentifier, and the paging ones can also take page
 * number and size from a Pages object, then forward to the longest overload, which hands the call
 * to an operator. The operators are installed through the package-private setDBOperator overloads,
 * which DBOperatorProxy calls; until then the fields are null and a call fails with
 * NullPointerException. The identifier is shared global state set by setDatabaseIdentifier and
 * read anew on each call that omits it.
 */
package com.evtetec.db;

import com.evtetec.db.access.IExeQuery;
import com.evtetec.db.access.IExeQueryForUpdate;
import com.evtetec.db.access.IExeUpdate;
import com.evtetec.db.access.IExeUpdateForQuery;
import com.evtetec.db.access.IObject2Database;
import com.evtetec.db.module.Pages;

import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库访问入口；以静态方法提供更新、查询、Lob读写及表信息获取等操作
 * 
 * 具体操作委托给通过setDBOperator设置的实现类；未指定数据库标识时使用默认的数据库标识
 */
public class Access {
	
    /**
     * getUUID returns this one shared generator's toString result rather than creating a generator
     * per call.
     */
    private static UUIDGenerator uuidGenerator = new UUIDGenerator();

    public static String getUUID() {
        return uuidGenerator.toString();
    }

    /**
     * Global identifier chosen by setDatabaseIdentifier. When it is null or empty,
     * getDefDbIdentifier falls back to the configured default database.
     */
    private static String databaseIdentifier;

    /**
     * 各类数据库操作的实现类，由setDBOperator设置
     */
    private static IExeQuery exeQuery;
    private static IExeUpdate exeUpdate;
    private static IObject2Database object2Database;
    
    
    /**
     * Has no default-identifier overload, so the caller must pass the identifier. It is forwarded
     * as the first argument to the for-update query operator installed by
     * setDBOperator(IExeQueryForUpdate).
     */
    public static Map getMultiObjectForUpdate(String sSql, List lstConditions, Class dataObjectClass, String identifier) {
		return exeQueryForUpdate.getMultiObject(identifier, sSql, lstConditions, dataObjectClass);
	}
    
    /**
     * The caller's connection and state flag are forwarded unchanged. The LinkedHashMap type keeps
     * the statements in insertion order. The identifier must be given explicitly here.
     */
    public static boolean executeMultiUpdateForQuery(LinkedHashMap mapSqlParameters,String identifier,Connection lastConnection,boolean lastState) {
		return exeUpdateForQuery.executeMultiUpdateForQuery(identifier, mapSqlParameters,lastConnection,lastState);
	}
    
    private static IExeQueryForUpdate exeQueryForUpdate;
    private static IExeUpdateForQuery exeUpdateForQuery;
    
    /**
     * Each overload replaces one operator. Java picks the overload from the argument's static
     * type, so DBOperatorProxy passes fields typed by the interface to reach the right one.
     * Because these are package-private, only classes in com.evtetec.db can swap operators.
     */
    static void setDBOperator(IExeQuery exeQuery) {
		Access.exeQuery = exeQuery;
	}
    static void setDBOperator(IExeUpdate exeUpdate) {
    	Access.exeUpdate = exeUpdate;
	}
    static void setDBOperator(IObject2Database object2Database) {
    	Access.object2Database = object2Database;
	}
    static void setDBOperator(IExeQueryForUpdate exeQueryForUpdate) {
    	Access.exeQueryForUpdate = exeQueryForUpdate;
	}
    
    static void setDBOperator(IExeUpdateForQuery exeUpdateForQuery) {
    	Access.exeUpdateForQuery = exeUpdateForQuery;
	}
    
    
/***************************************************************************更新操作***********************************************************************************/
    /**
     * 在默认数据库上执行更新
     * @param mapSqlParameters sql语句及其参数
     * @return 操作结果
     */
    public static boolean executeUpdate(Map<String, ? extends Collection<?>> mapSqlParameters) {
        // The identifier is resolved at call time through getDefDbIdentifier, so a later
        // setDatabaseIdentifier changes only later calls. Every overload without an identifier
        // parameter follows this same pattern.
        return executeUpdate(mapSqlParameters, getDefDbIdentifier());
    }
    
    /**
     * 在指定数据库上执行更新
     * @param mapSqlParameters sql语句及其参数
     * @param identifier 数据库标识
     * @return 操作结果
     */
    public static boolean executeUpdate(Map<String, ? extends Collection<?>> mapSqlParameters, String identifier) {
    	// The operator interfaces take the identifier as their first argument, while the public
    	// methods put it last. Keep this swap in mind when adding overloads.
    	return  exeUpdate.executeUpdate(identifier,mapSqlParameters);
    }
    
    
    /**
     * 在默认数据库上执行更新
     * @param sSql    sql语句
     * @param lstParameters 参数
     * @return 操作结果
     */
    public static boolean executeUpdate(String sSql, List lstParameters) {
    	return executeUpdate(sSql, lstParameters, getDefDbIdentifier());
    }
    public static boolean executeUpdate(String sSql, List lstParameters, String identifier) {
    	return exeUpdate.executeUpdate(identifier, sSql, lstParameters);
    }
    
    
    /**
     * 在默认数据库上执行批量更新
     * @param mapSqlParameters
     * @return
     */

    public static boolean executeMultiUpdate(Map<String, ? extends Collection<?>> mapSqlParameters) {
    	return executeMultiUpdate(mapSqlParameters, getDefDbIdentifier());
    }
   
    public static boolean executeMultiUpdate(Map<String, ? extends Collection<?>> mapSqlParameters, String identifier) {
    	return exeUpdate.executeMultiUpdate(identifier,mapSqlParameters);
    }

    public static boolean saveClob(String tableName, String columnName, List clobValue) {
       return saveClob(tableName, columnName, clobValue, getDefDbIdentifier());
    }
    public static boolean saveClob(String tableName, String columnName, List clobValue, String identifier) {
    	  return exeUpdate.updateClob(identifier, tableName, columnName, clobValue);
    }

    /**
     * The stream is handed straight to the operator, and nothing in this class closes it.
     */
    public static boolean updateBlob(String tableName, String blobFieldName, InputStream is, String idValue) {
        return updateBlob(tableName, blobFieldName, is, idValue, getDefDbIdentifier());
    }
    public static boolean updateBlob(String tableName, String blobFieldName, InputStream is, String idValue, String identifier) {
    	return exeUpdate.updateBlob(identifier, tableName, blobFieldName, is, idValue);
    }

    
    /**
     * Saves through the object-to-database operator rather than the update operator. Replacing the
     * saveobject class in DBOperatorProxy therefore changes only this path.
     */
    public static boolean saveObjectData(Map<String, ? extends Object> mapTableNameAndDataObjects) {
        return saveObjectData(mapTableNameAndDataObjects, getDefDbIdentifier());
    }


    public static boolean saveObjectData(Map<String, ? extends Object> mapTableNameAndDataObjects, String identifier) {
    	return object2Database.saveObjectData(identifier,mapTableNameAndDataObjects);
    }
/***************************************************************************更新操作结束***********************************************************************************/


    

/***************************************************************************查询操作***********************************************************************************/
    
    /**
     * 提取数据，仅返回第一行（以list形式）；没有数据时返回空的list
     * @param sSql
     * @param lstConditions
     * @return
     */
    public static List getSingleList(String sSql, List lstConditions) {
        return getSingleList(sSql, lstConditions, getDefDbIdentifier());
    }
    /**
     * 提取数据，仅返回第一行（以list形式）；没有数据时返回空的list
     * @param sSql
     * @param lstConditions
     * @param identifier
     * @return
     */
    public static List getSingleList(String sSql, List lstConditions, String identifier) {
    	// Runs the full unpaged query and keeps only the first row, so the operator still fetches
    	// every matching row.
    	List lstResult=getMultiList(sSql, lstConditions, identifier);
    	
        List rs = null;
        if (lstResult != null && !lstResult.isEmpty()) {
        	// Each row must be a List, or this cast throws ClassCastException. Example: rows [[1,
        	// "a"], [2, "b"]] give [1, "a"].
        	rs = (List) lstResult.get(0);
        	// Empties the returned list after its first row is taken; the row itself stays intact
        	// as the result.
        	lstResult.clear();
        } else {
            // No rows, or a null result, yield an empty list, never null. This differs from
            // getSingleMap and getSingleObject, which return null.
            rs = new ArrayList(0);
        }
        return rs;
    }
    
    /**
     * 获取一个未分页的多结果集
     * @param sSql
     * @param lstConditions
     * @return
     */
    public static List getMultiList(String sSql, List lstConditions) {
    	return getMultiList(sSql, lstConditions, getDefDbIdentifier());
    }
    
    /**
     * 提取数据(未分页)；以list集合进行返回
     * @param sSql
     * @param lstConditions
     * @param identifier
     * @return
     */
    public static List getMultiList(String sSql, List lstConditions, String identifier) {
    	return exeQuery.getMultiList(identifier, sSql, lstConditions);
    }
    
    /**
     * 提取数据(带分页)，以list集合进行返回
     * @param sSql
     * @param lstConditions
     * @param pages
     * @return
     */
    public static List getPagingList(String sSql, List lstConditions, Pages pages) {
    	// pages must not be null. Its current page number and page size are read once here and
    	// passed on as plain ints.
    	return getPagingList(sSql, lstConditions, pages.getPage(), pages.getPageSize());
    }
    /**
     * 提取数据(带分页)，以list集合进行返回
     * @param sSql
     * @param lstConditions
     * @param pages
     * @param identifier
     * @return
     */
    public static List getPagingList(String sSql, List lstConditions, Pages pages, String identifier) {
        return getPagingList(sSql, lstConditions, pages.getPage(), pages.getPageSize(), identifier);
    }

    public static List getPagingList(String sSql, List lstConditions, int iPageNum, int iPageSize) {
    	return getPagingList(sSql, lstConditions, iPageNum, iPageSize, getDefDbIdentifier());
    }
    public static List getPagingList(String sSql, List lstConditions, int iPageNum, int iPageSize, String identifier) {
    	// Whether page numbers start at 0 or 1, and how the page is cut, is decided by the
    	// operator, not here.
    	return exeQuery.getPagingList(identifier, sSql, lstConditions, iPageNum, iPageSize);
    }

    public static Map getSingleMap(String sSql, List lstConditions) {
    	return getSingleMap(sSql, lstConditions, getDefDbIdentifier());
    }
    public static Map getSingleMap(String sSql, List lstConditions, String identifier) {
    	List lstResult= getMultiMap(sSql, lstConditions, identifier);
    	
        Map rs = null;
        if (lstResult != null && !lstResult.isEmpty()) {
            // Each row must be a Map, or this cast fails.
            rs = (Map) lstResult.get(0);
            lstResult.clear();
        }
        // Returns null when no row matched, so callers must check before reading values.
        return rs;
    }
    public static List getMultiMap(String sSql, List lstConditions) {
    	return getMultiMap(sSql, lstConditions, getDefDbIdentifier());
    }
    public static List getMultiMap(String sSql, List lstConditions, String identifier) {
    	return exeQuery.getMultiMap(identifier, sSql, lstConditions);
    }

    public static List getPagingMap(String sSql, List lstConditions, Pages pages) {
    	return getPagingMap(sSql, lstConditions, pages.getPage(), pages.getPageSize());
    }
    public static List getPagingMap(String sSql, List lstConditions, Pages pages, String identifier) {
    	return getPagingMap(sSql, lstConditions, pages.getPage(), pages.getPageSize(), identifier);
    }
    public static List getPagingMap(String sSql, List lstConditions, int iPageNum, int iPageSize) {
    	return getPagingMap(sSql, lstConditions, iPageNum, iPageSize, getDefDbIdentifier());
    }
    public static List getPagingMap(String sSql, List lstConditions, int iPageNum, int iPageSize, String identifier) {
        return exeQuery.getPagingMap(identifier, sSql, lstConditions, iPageNum, iPageSize);
    }

    public static <T> T getSingleObject(String sSql, List<? extends Object> lstConditions, Class<T> dataObjectClass) {
    	return getSingleObject(sSql, lstConditions, dataObjectClass, getDefDbIdentifier());
    }
    public static <T> T getSingleObject(String sSql, List<? extends Object> lstConditions, Class<T> dataObjectClass, String identifier) {
    	// Same first-row pattern as getSingleMap: all mapped objects are fetched, the first is
    	// kept, and null is returned when there are none.
    	List<T> lstResult=getMultiObject(sSql, lstConditions, dataObjectClass, identifier);
    	
    	T rs = null;
        if (lstResult != null && !lstResult.isEmpty()) {
            rs = lstResult.get(0);
            lstResult.clear();
        }
        return rs;
    }
    public static <T> List<T> getMultiObject(String sSql, List<? extends Object> lstConditions, Class<T> dataObjectClass) {
    	return getMultiObject(sSql, lstConditions, dataObjectClass, getDefDbIdentifier());
    }
    public static <T> List<T> getMultiObject(String sSql, List<? extends Object> lstConditions, Class<T> dataObjectClass, String identifier) {
    	return exeQuery.getMultiObject(identifier, sSql, lstConditions, dataObjectClass);
    }

    public static List getPagingObject(String sSql, List lstConditions, Pages pages, Class dataObjectClass) {
    	 return getPagingObject(sSql, lstConditions, pages.getPage(), pages.getPageSize(), dataObjectClass);
    }
    public static List getPagingObject(String sSql, List lstConditions, Pages pages, Class dataObjectClass, String identifier) {
    	 return getPagingObject(sSql, lstConditions, pages.getPage(), pages.getPageSize(), dataObjectClass, identifier);
    }
    public static List getPagingObject(String sSql, List lstConditions, int iPageNum, int iPageSize, Class dataObjectClass) {
    	return getPagingObject(sSql, lstConditions, iPageNum, iPageSize, dataObjectClass, getDefDbIdentifier());
    }
    public static List getPagingObject(String sSql, List lstConditions, int iPageNum, int iPageSize, Class dataObjectClass, String identifier) {
    	// The operator takes the class before the page number and size, the reverse of the public
    	// signature.
    	return exeQuery.getPagingObject(identifier, sSql, lstConditions, dataObjectClass, iPageNum, iPageSize);
    }
    
    public static int getRsCount(String sSql, List lstConditions) {
    	return getRsCount(sSql, lstConditions, getDefDbIdentifier());
    }
    public static int getRsCount(String sSql, List lstConditions, String identifier) {
    	return exeQuery.getRsCount(identifier, sSql, lstConditions);
    }


/***************************************************************************查询操作结束***********************************************************************************/

    /**
     * @param tableName Sql表名
     * @param fieldName Clob字段
     * @param condition 条件
     * @return Clob字段值
     */
    public static String getClobContent(String tableName, String fieldName, String condition) {
        // Calls the operator directly with the default identifier instead of going through the
        // four-argument overload; both paths reach the same operator method.
        return exeQuery.getClobContent(getDefDbIdentifier(), tableName, fieldName, condition);
    }

    /**
     * @param tableName Sql表名
     * @param fieldName Clob字段
     * @param condition 条件
     * @return Clob字段值
     */
    public static String getClobContent(String tableName, String fieldName, String condition, String identifier) {
        return exeQuery.getClobContent(identifier, tableName, fieldName, condition);
    }

    /**
     * @param tableName Sql表名
     * @param fieldName Blob字段
     * @param condition 条件
     * @return Blob字段值
     */
    public static String getBlobContent(String tableName, String fieldName, String condition) {
        return getBlobContent(tableName, fieldName, condition, getDefDbIdentifier());
    }

    /**
     * @param tableName Sql表名
     * @param fieldName Blob字段
     * @param condition 条件
     * @return Blob字段值；没有值时返回空字符串
     */
    public static String getBlobContent(String tableName, String fieldName, String condition, String identifier) {
        // Reads the raw bytes through getBlobContentBytes; a null result becomes the empty string.
        byte[] blobContent = getBlobContentBytes(tableName, fieldName, condition, identifier);
        if (blobContent == null) {
            return "";
        }
        // Decodes with the platform default charset, so non-ASCII content can read differently on
        // machines with other defaults. Use getBlobContentBytes to control decoding.
        return new String(blobContent);
    }

    /**
     * @param tableName Sql表名
     * @param fieldName Blob字段
     * @param condition 条件
     * @return Blob字段值
     */
    public static byte[] getBlobContentBytes(String tableName, String fieldName, String condition) {
        return getBlobContentBytes(tableName, fieldName, condition, getDefDbIdentifier());
    }

    /**
     * @param tableName Sql表名
     * @param fieldName Blob字段
     * @param condition 条件
     * @return Blob字段值
     */
    public static byte[] getBlobContentBytes(String tableName, String fieldName, String condition, String identifier) {
        return exeQuery.getBlobContent(identifier, tableName, fieldName, condition);
    }
    
    /**
     * 根据表名得到其所有字段信息（默认isToLowerCase为true）
     * @param tableName 表名
     * @return 表各字段信息
     */
    public static Map getTableColumnMsg(String tableName) {
    	// Passes true for isToLowerCase; the two- and three-argument forms let callers pass false.
    	return getTableColumnMsg(tableName, true);
    }
    
    /**
     * 根据表名得到其所有字段信息
     * @param tableName  表名
     * @param isToLowerCase 是否转换为小写
     * @return 表各字段信息
     */
    public static Map getTableColumnMsg(String tableName,boolean isToLowerCase) {
        return getTableColumnMsg(tableName,isToLowerCase, getDefDbIdentifier());
    }
    public static Map getTableColumnMsg(String tableName, boolean isToLowerCase,String identifier) {
    	return exeQuery.getColumnMsg(identifier, tableName,isToLowerCase);
    }
    
    public static List getTableNames() {
        return getTableNames(getDefDbIdentifier());
    }
    public static List getTableNames(String identifier) {
    	return exeQuery.getTableNames(identifier);
    }

    
    
/***************************************************************************数据库标识***********************************************************************************/
    
    /**
     * 取得数据库访问标识；未设置时使用默认的数据库标识
     * @return
     */
    private static String getDefDbIdentifier() {
    	// The global value wins when it is non-empty; otherwise the configured default is looked
    	// up. Example: after setDatabaseIdentifier(""), calls go to the default database.
    	String identifier=databaseIdentifier;
    	// The fallback returns null when no default database is configured, and that null is then
    	// passed on to the operator.
    	if(identifier==null||identifier.length()==0)
    		identifier= DBConfigInfoHelper.getDefaultDatabaseIdentifier();
    	return identifier;
    }

    /*
     * 设置全局使用的数据库标识；为空时使用默认的数据库标识
     * */
    public static void setDatabaseIdentifier(String identifier){
    	// No check is made here. null or "" is stored as given and makes later calls fall back to
    	// the default.
    	databaseIdentifier=identifier;
    }

}
