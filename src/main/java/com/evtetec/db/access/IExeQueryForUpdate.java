package com.evtetec.db.access;

import java.util.List;
import java.util.Map;

/** 
 * 
 * 功能简述:
 *      获取 java.sql.Connection 对象，为了启动JDBC事务。
 *      事务操作中，数据库的查询操作（相关接口：IExeQuery），</p>
 *      通过此类来进行。无事务请直接使用IExeQuery接口</p>
 *      
 * 注意: <em>事务建立后，需要手工commit</em>
 *
 */
public interface IExeQueryForUpdate
{
    //注意：接口类型定义中默认为public权限。
    
    /**
     * 功能描述：数据库多记录查询（结果集为Map类型）
     *
     * @param dbIdentifier    数据库标识符
     * @param sql             SQL语句参数
     * @param lstConditions   SQL条件参数
	 * @return Map Key: conn (Connection对象自身), rs (结果集对象), stmt (Statement对象自身)
     */
    public Map getMultiList(String dbIdentifier, String sql, List lstConditions);
        
    /**
     * 功能描述：数据库多记录查询（结果集为Map类型）
     *
     * @param dbIdentifier    数据库标识符
     * @param sql             SQL语句参数
     * @param lstConditions   SQL条件参数
	 * @return Map Key: conn (Connection对象自身), rs (结果集对象), stmt (Statement对象自身)
     */
    public Map getMultiMap(String dbIdentifier, String sql, List lstConditions);
    
    /**
     * 功能描述：数据库多记录查询（结果集为Object类型，即封装的JavaBean的集合）
     *
     * @param dbIdentifier    数据库标识符
     * @param sql             SQL语句参数
     * @param lstConditions   SQL条件参数
	 * @return Map Key: conn (Connection对象自身), rs (结果集对象), stmt (Statement对象自身)
     */
    public Map getMultiObject(String dbIdentifier, String sql, List lstConditions, Class resultObj);
}
