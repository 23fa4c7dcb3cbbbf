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
	
    private static UUIDGenerator uuidGenerator = new UUIDGenerator();

    public static String getUUID() {
        return uuidGenerator.toString();
    }

    private static String DatabaseIdentifier;

    /**
     * 各类数据库操作的实现类，由setDBOperator设置
     */
    private static IExeQuery exeQuery;
    private static IExeUpdate exeUpdate;
    private static IObject2Database object2Database;
    
    
    public static Map getMultiObjectForUpdate(String sSql, List lstConditons, Class dataObjectClass, String IDENTIFIER) {
		return exeQueryForUpdate.getMultiObject(IDENTIFIER, sSql, lstConditons, dataObjectClass);
	}
    
    public static boolean executeMultiUpdateForQuery(LinkedHashMap mapSqlParameters,String IDENTIFIER,Connection lastConnection,boolean lastState) {
		return exeUpdateForQuery.executeMultiUpdateForQuery(IDENTIFIER, mapSqlParameters,lastConnection,lastState);
	}
    
    private static IExeQueryForUpdate exeQueryForUpdate;
    private static IExeUpdateForQuery exeUpdateForQuery;
    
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
        return executeUpdate(mapSqlParameters, getDefDbIdentifier());
    }
    
    /**
     * 在指定数据库上执行更新
     * @param mapSqlParameters sql语句及其参数
     * @param IDENTIFIER 数据库标识
     * @return 操作结果
     */
    public static boolean executeUpdate(Map<String, ? extends Collection<?>> mapSqlParameters, String IDENTIFIER) {
    	return  exeUpdate.executeUpdate(IDENTIFIER,mapSqlParameters);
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
    public static boolean executeUpdate(String sSql, List lstParameters, String IDENTIFIER) {
    	return exeUpdate.executeUpdate(IDENTIFIER, sSql, lstParameters);
    }
    
    
    /**
     * 在默认数据库上执行批量更新
     * @param mapSqlParameters
     * @return
     */

    public static boolean executeMultiUpdate(Map<String, ? extends Collection<?>> mapSqlParameters) {
    	return executeMultiUpdate(mapSqlParameters, getDefDbIdentifier());
    }
   
    public static boolean executeMultiUpdate(Map<String, ? extends Collection<?>> mapSqlParameters, String IDENTIFIER) {
    	return exeUpdate.executeMultiUpdate(IDENTIFIER,mapSqlParameters);
    }

    public static boolean saveClob(String tableName, String condition, List clobValue) {
       return saveClob(tableName, condition, clobValue, getDefDbIdentifier());
    }
    public static boolean saveClob(String tableName, String condition, List clobValue, String IDENTIFIER) {
    	  return exeUpdate.updateClob(IDENTIFIER, tableName, condition, clobValue);
    }

    public static boolean updateBlob(String tableName, String blobFieldName, InputStream is, String whereStr) {
        String IDENTIFIER = getDefDbIdentifier();
        return updateBlob(tableName, blobFieldName, is, whereStr, IDENTIFIER);
    }
    public static boolean updateBlob(String tableName, String blobFieldName, InputStream is, String whereStr, String IDENTIFIER) {
    	return exeUpdate.updateBlob(IDENTIFIER, tableName, blobFieldName, is, whereStr);
    }

    
    public static boolean saveObjectData(Map<String, ? extends Object> mapTableNameAndDataObjects) {
        return saveObjectData(mapTableNameAndDataObjects, getDefDbIdentifier());
    }


    public static boolean saveObjectData(Map<String, ? extends Object> mapTableNameAndDataObjects, String IDENTIFIER) {
    	return object2Database.saveObjectData(IDENTIFIER,mapTableNameAndDataObjects);
    }
/***************************************************************************更新操作结束***********************************************************************************/


    

/***************************************************************************查询操作***********************************************************************************/
    
    /**
     * 提取数据，仅返回第一行（以list形式）；没有数据时返回空的list
     * @param sSql
     * @param lstConditons
     * @return
     */
    public static List getSingleList(String sSql, List lstConditons) {
        return getSingleList(sSql, lstConditons, getDefDbIdentifier());
    }
    /**
     * 提取数据，仅返回第一行（以list形式）；没有数据时返回空的list
     * @param sSql
     * @param lstConditons
     * @param IDENTIFIER
     * @return
     */
    public static List getSingleList(String sSql, List lstConditons, String IDENTIFIER) {
    	List lstResult=getMultiList(sSql, lstConditons, IDENTIFIER);
    	
        List rs = null;
        if (lstResult != null && !lstResult.isEmpty()) {
        	rs = (List) lstResult.get(0);
        	lstResult.clear();
        } else {
            rs = new ArrayList(0);
        }
        return rs;
    }
    
    /**
     * 获取一个未分页的多结果集
     * @param sSql
     * @param lstConditons
     * @return
     */
    public static List getMultiList(String sSql, List lstConditons) {
    	return getMultiList(sSql, lstConditons, getDefDbIdentifier());
    }
    
    /**
     * 提取数据(未分页)；以list集合进行返回
     * @param sSql
     * @param lstConditons
     * @param IDENTIFIER
     * @return
     */
    public static List getMultiList(String sSql, List lstConditons, String IDENTIFIER) {
    	return exeQuery.getMultiList(IDENTIFIER, sSql, lstConditons);
    }
    
    /**
     * 提取数据(带分页)，以list集合进行返回
     * @param sSql
     * @param lstConditons
     * @param pages
     * @return
     */
    public static List getPagingList(String sSql, List lstConditons, Pages pages) {
    	return getPagingList(sSql, lstConditons, pages.getPage(), pages.getPageSize());
    }
    /**
     * 提取数据(带分页)，以list集合进行返回
     * @param sSql
     * @param lstConditons
     * @param pages
     * @param IDENTIFIER
     * @return
     */
    public static List getPagingList(String sSql, List lstConditons, Pages pages, String IDENTIFIER) {
        return getPagingList(sSql, lstConditons, pages.getPage(), pages.getPageSize(), IDENTIFIER);
    }

    public static List getPagingList(String sSql, List lstConditons, int iPageNum, int iPageSize) {
    	return getPagingList(sSql, lstConditons, iPageNum, iPageSize, getDefDbIdentifier());
    }
    public static List getPagingList(String sSql, List lstConditons, int iPageNum, int iPageSize, String IDENTIFIER) {
    	return exeQuery.getPagingList(IDENTIFIER, sSql, lstConditons, iPageNum, iPageSize);
    }

    public static Map getSingleMap(String sSql, List lstConditons) {
    	return getSingleMap(sSql, lstConditons, getDefDbIdentifier());
    }
    public static Map getSingleMap(String sSql, List lstConditons, String IDENTIFIER) {
    	List lstResult= getMultiMap(sSql, lstConditons, IDENTIFIER);
    	
        Map rs = null;
        if (lstResult != null && !lstResult.isEmpty()) {
            rs = (Map) lstResult.get(0);
            lstResult.clear();
        }
        return rs;
    }
    public static List getMultiMap(String sSql, List lstConditons) {
    	return getMultiMap(sSql, lstConditons, getDefDbIdentifier());
    }
    public static List getMultiMap(String sSql, List lstConditons, String IDENTIFIER) {
    	return exeQuery.getMultiMap(IDENTIFIER, sSql, lstConditons);
    }

    public static List getPagingMap(String sSql, List lstConditons, Pages pages) {
    	return getPagingMap(sSql, lstConditons, pages.getPage(), pages.getPageSize());
    }
    public static List getPagingMap(String sSql, List lstConditons, Pages pages, String IDENTIFIER) {
    	return getPagingMap(sSql, lstConditons, pages.getPage(), pages.getPageSize(), IDENTIFIER);
    }
    public static List getPagingMap(String sSql, List lstConditons, int iPageNum, int iPageSize) {
    	return getPagingMap(sSql, lstConditons, iPageNum, iPageSize, getDefDbIdentifier());
    }
    public static List getPagingMap(String sSql, List lstConditons, int iPageNum, int iPageSize, String IDENTIFIER) {
        return exeQuery.getPagingMap(IDENTIFIER, sSql, lstConditons, iPageNum, iPageSize);
    }

    public static <T> T getSingleObject(String sSql, List<? extends Object> lstConditons, Class<T> dataObjectClass) {
    	return getSingleObject(sSql, lstConditons, dataObjectClass, getDefDbIdentifier());
    }
    public static <T> T getSingleObject(String sSql, List<? extends Object> lstConditons, Class<T> dataObjectClass, String IDENTIFIER) {
    	List<T> lstResult=getMultiObject(sSql, lstConditons, dataObjectClass, IDENTIFIER);
    	
    	T rs = null;
        if (lstResult != null && !lstResult.isEmpty()) {
            rs = lstResult.get(0);
            lstResult.clear();
        }
        return rs;
    }
    public static <T> List<T> getMultiObject(String sSql, List<? extends Object> lstConditons, Class<T> dataObjectClass) {
    	return getMultiObject(sSql, lstConditons, dataObjectClass, getDefDbIdentifier());
    }
    public static <T> List<T> getMultiObject(String sSql, List<? extends Object> lstConditons, Class<T> dataObjectClass, String IDENTIFIER) {
    	return exeQuery.getMultiObject(IDENTIFIER, sSql, lstConditons, dataObjectClass);
    }

    public static List getPagingObject(String sSql, List lstConditons, Pages pages, Class dataObjectClass) {
    	 return getPagingObject(sSql, lstConditons, pages.getPage(), pages.getPageSize(), dataObjectClass);
    }
    public static List getPagingObject(String sSql, List lstConditons, Pages pages, Class dataObjectClass, String IDENTIFIER) {
    	 return getPagingObject(sSql, lstConditons, pages.getPage(), pages.getPageSize(), dataObjectClass, IDENTIFIER);
    }
    public static List getPagingObject(String sSql, List lstConditons, int iPageNum, int iPageSize, Class dataObjectClass) {
    	return getPagingObject(sSql, lstConditons, iPageNum, iPageSize, dataObjectClass, getDefDbIdentifier());
    }
    public static List getPagingObject(String sSql, List lstConditons, int iPageNum, int iPageSize, Class dataObjectClass, String IDENTIFIER) {
    	return exeQuery.getPagingObject(IDENTIFIER, sSql, lstConditons, dataObjectClass, iPageNum, iPageSize);
    }
    
    public static int getRsCount(String sSql, List lstConditons) {
    	return getRsCount(sSql, lstConditons, getDefDbIdentifier());
    }
    public static int getRsCount(String sSql, List lstConditons, String IDENTIFIER) {
    	return exeQuery.getRsCount(IDENTIFIER, sSql, lstConditons);
    }


/***************************************************************************查询操作结束***********************************************************************************/

    /**
     * @param tableName Sql表名
     * @param fieldName Clob字段
     * @param condition 条件
     * @return Clob字段值
     */
    public static String getClobContent(String tableName, String fieldName, String condition) {
        String IDENTIFIER = getDefDbIdentifier();
        return exeQuery.getClobContent(IDENTIFIER, tableName, fieldName, condition);
    }

    /**
     * @param tableName Sql表名
     * @param fieldName Clob字段
     * @param condition 条件
     * @return Clob字段值
     */
    public static String getClobContent(String tableName, String fieldName, String condition, String IDENTIFIER) {
        return exeQuery.getClobContent(IDENTIFIER, tableName, fieldName, condition);
    }

    /**
     * @param tableName Sql表名
     * @param fieldName Blob字段
     * @param condition 条件
     * @return Blob字段值
     */
    public static String getBlobContent(String tableName, String fieldName, String condition) {
        String IDENTIFIER = getDefDbIdentifier();
        String rs = getBlobContent(tableName, fieldName, condition, IDENTIFIER);
        return rs;
    }

    /**
     * @param tableName Sql表名
     * @param fieldName Blob字段
     * @param condition 条件
     * @return Blob字段值；没有值时返回空字符串
     */
    public static String getBlobContent(String tableName, String fieldName, String condition, String IDENTIFIER) {
        byte[] blobContent = getBlobContentBytes(tableName, fieldName, condition, IDENTIFIER);
        if (blobContent == null) {
            return "";
        }
        String rs = new String(blobContent);
        return rs;
    }

    /**
     * @param tableName Sql表名
     * @param fieldName Blob字段
     * @param condition 条件
     * @return Blob字段值
     */
    public static byte[] getBlobContentBytes(String tableName, String fieldName, String condition) {
        String IDENTIFIER = getDefDbIdentifier();
        byte[] blobContent = getBlobContentBytes(tableName, fieldName, condition, IDENTIFIER);
        return blobContent;
    }

    /**
     * @param tableName Sql表名
     * @param fieldName Blob字段
     * @param condition 条件
     * @return Blob字段值
     */
    public static byte[] getBlobContentBytes(String tableName, String fieldName, String condition, String IDENTIFIER) {
        byte[] blobContent = exeQuery.getBlobContent(IDENTIFIER, tableName, fieldName, condition);
        return blobContent;
    }
    
    /**
     * 根据表名得到其所有字段信息（默认isToLowerCase为true）
     * @param tableName 表名
     * @return 表各字段信息
     */
    public static java.util.Map getTableColumnMsg(String tableName) {
    	return getTableColumnMsg(tableName, true);
    }
    
    /**
     * 根据表名得到其所有字段信息
     * @param tableName  表名
     * @param isToLowerCase 是否转换为小写
     * @return 表各字段信息
     */
    public static java.util.Map getTableColumnMsg(String tableName,boolean isToLowerCase) {
        return getTableColumnMsg(tableName,isToLowerCase, getDefDbIdentifier());
    }
    public static java.util.Map getTableColumnMsg(String tableName, boolean isToLowerCase,String IDENTIFIER) {
    	return exeQuery.getColumnMsg(IDENTIFIER, tableName,isToLowerCase);
    }
    
    public static List getTableNames() {
        return getTableNames(getDefDbIdentifier());
    }
    public static List getTableNames(String IDENTIFIER) {
    	List lst=exeQuery.getTableNames(IDENTIFIER);
    	 return lst;
    }

    
    
/***************************************************************************数据库标识***********************************************************************************/
    
    /**
     * 取得数据库访问标识；未设置时使用默认的数据库标识
     * @return
     */
    private static String getDefDbIdentifier() {
    	String IDENTIFIER=DatabaseIdentifier;
    	if(IDENTIFIER==null||IDENTIFIER.length()==0)
    		IDENTIFIER= DBConfigInfoHelper.getDefaultDatabaseIdentifier();
    	return IDENTIFIER;
    }

    /*
     * 设置全局使用的数据库标识；为空时使用默认的数据库标识
     * */
    public static void setDatabaseIdentifier(String IDENTIFIER){
    	DatabaseIdentifier=IDENTIFIER;
    }

}
