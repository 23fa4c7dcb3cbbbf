package com.evtetec.db.access;

import java.util.List;
import java.util.Map;

/** 
 * 
 * 功能简述:
 *       无事务，普通、快捷的数据库查询
 *            两种方式的数据库操作：
 *            1.获取JDBC连接进行操作（相关接口：IDBOperationForConnection）；
 *            2.不获取JDBC连接进行操作。本类是定义这种方式的数据库操作（不涉及事务，且为普通查询）
 *
 */
public interface IExeQuery
{
    //注意：接口类型定义中默认为public权限
    
    //------------------------------------------- 普通查询 ---------------------------------------------------------    
    /**
     * 功能描述：数据库多记录查询（结果集为List类型）
     *
     * @param dbIdentifier    数据库标识符
     * @param sql             SQL语句参数
     * @param lstConditions   SQL条件参数
     * @return
     */
	public List getMultiList(String dbIdentifier, String sql, List lstConditions);
    
	
	/**
     * 功能描述：数据库分页查询（结果集为List类型）
     *
     * @param dbIdentifier    数据库标识符
     * @param sql             SQL语句参数
     * @param lstConditions   SQL条件参数
	 * @param pageNo   页号
	 * @param pageSize 页记录数
     * @return
     */
    public List getPagingList(String dbIdentifier, String sql, List lstConditions, int pageNo, int pageSize);    
    
    /**
     * 功能描述：数据库多记录查询（结果集为Map类型）
     *
     * @param dbIdentifier    数据库标识符
     * @param sql             SQL语句参数
     * @param lstConditions   SQL条件参数
     * @return
     */
    public List getMultiMap(String dbIdentifier, String sql, List lstConditions);
    
    
	/**
     * 功能描述：数据库分页查询（结果集为Map类型）
     *
     * @param dbIdentifier    数据库标识符
     * @param sql             SQL语句参数
     * @param lstConditions   SQL条件参数
	 * @param pageNo   页号
	 * @param pageSize 页记录数
     * @return
     */
    public List getPagingMap(String dbIdentifier, String sql, List lstConditions, int pageNo, int pageSize);

    /**
     * 功能描述：数据库多记录查询（结果集为Object类型，即封装的JavaBean的集合）
     *
     * @param dbIdentifier    数据库标识符
     * @param sql             SQL语句参数
     * @param lstConditions   SQL条件参数
     * @return
     */
    public List getMultiObject(String dbIdentifier, String sql, List lstConditions, Class resultClass);
    
    /**
     * 功能描述：数据库分页查询（结果集为Object类型，即封装的JavaBean的集合）
     *
     * @param dbIdentifier    数据库标识符
     * @param sql             SQL语句参数
     * @param lstConditions   SQL条件参数
	 * @param pageNo   页号
	 * @param pageSize 页记录数
     * @return
     */
    public List getPagingObject(String dbIdentifier, String sql, List lstConditions, Class resultClass, int pageNo, int pageSize);

    /**
     * 功能描述：获取指定SQL语句查询的记录数
     *
     * @param dbIdentifier  数据库标识符
     * @param sql           SQL语句
     * @param lstConditions SQL条件参数
     * @return
     */
    public int getRsCount(String dbIdentifier, String sql, List lstConditions);

    /**
     * 
     * 功能描述: 取得指定数据库连接中的表名集合（结果集中每一条记录项对应一个表名）
     *
     * @param dbIdentifier   数据库标识符
     * @return
     */
    public List getTableNames(String dbIdentifier);

    /**
     * 
     * 功能描述：从数据库中取clob字段值
     *
     * @param dbIdentifier       数据库标识符
     * @param tableName               clob table name
     * @param resultClobColumnName    result clob column name
     * @param whereCondition          条件部分（where以后，不包括where），
     *                                Eg: "FFILENAME='aaaaa.txt'"
     * @return
     */
    public String getClobContent(String dbIdentifier, String tableName, String resultClobColumnName, String whereCondition);

    /**
     * 功能描述：从数据库中取blob字段值
     *
     * @param dbIdentifier       数据库标识符
     * @param tableName               blob table name
     * @param resultBlobColumnName    result blob column name
     * @param whereCondition          条件部分（where以后，不包括where），
     *                                Eg: "FFILENAME='aaaaa.txt'"
     * @return
     */
    public byte[] getBlobContent(String dbIdentifier, String tableName, String resultBlobColumnName, String whereCondition);

    /**
     * 为了兼容本包中所有的接口方法。因此参与方法中的查询SQL描述为xxx.xxx
     * 的通用模式，与数据库无关。本方法中的“所属属主名”，对于独立表来说就是数据库Schema名
     * 
     * <p>取得指定表的所有字段名称、字段类型及字段长度
     * Map的Key: 属主名.表名
     * 
     * @param dbIdentifier: 数据库标识符
     * @param isToLowerCase 字段名称是否转为小写
     * @return
     */
    public Map getColumnMsg(String dbIdentifier, String tableName, boolean isToLowerCase);
}
