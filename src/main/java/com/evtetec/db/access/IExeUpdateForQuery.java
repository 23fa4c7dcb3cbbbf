package com.evtetec.db.access;

import java.io.InputStream;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;

/** 
 * 
 * 功能简述:
 *      允许与函数调用过程中使用同一个会话中的JDBC连接(Connection)进行更新操作。</p>
 *      更新操作（相关接口：IExeUpdate）以普通事务或JDBC事务方式参与。</p>
 *      
 * 注意: <em>执行结束后，连接的自动提交标志恢复为autoCommit</em>
 *
 */
public interface IExeUpdateForQuery
{
    /**
     * 
     * 功能描述：执行单条更新SQL语句
     *
     * @param dbIdentifier    数据库标识符
     * @param sqlMap          SQL语句及条件值的集合
     * @param conn          the java.sql.Connection Object
     * @param autoCommit           执行结束后恢复的自动提交标志
     * @return
     */
    public boolean executeUpdateForQuery(String dbIdentifier, LinkedHashMap sqlMap, Connection conn, boolean autoCommit);
    
    /**
     * 功能描述：执行多条SQL更新语句（数据增加，更新和删除等操作）。
     *
     * @param sqlMap          包含更新SQL语句，条件值和监听器的集合，
     * @param conn          the java.sql.Connection Object
     * @param autoCommit           执行结束后恢复的自动提交标志
     * @return
     */
    public boolean executeMultiUpdateForQuery(String dbIdentifier, LinkedHashMap sqlMap, Connection conn, boolean autoCommit);  
    
    /**
     * 
     * 功能描述：将指定流数据更新到数据库中，支持所有类型的表中BLOB字段更新
     *          （单个字段值和单条记录）
     *
     * @param dbIdentifier         数据库标识符
     * @param columnName           blob column name 
     * @param tableName            blob table name
     * @param blobValue            InputStream
     * @param idValue              记录主键ID的值
     * @param conn          the java.sql.Connection Object
     * @param autoCommit           执行结束后恢复的自动提交标志
     * @return boolean       
     */
    public boolean updateBlob(String dbIdentifier, String tableName, String columnName, 
            InputStream blobValue, String idValue, Connection conn, boolean autoCommit);
    
    /**
     * 
     * 功能描述：更新指定Clob字段内容
     *
     * @param dbIdentifier         数据库标识符
     * @param columnName           clob column name 
     * @param tableName            clob table name
     * @param lstClobValue         List，集合中的值为欲更新入库的Clob值
     * @param conn          the java.sql.Connection Object
     * @param autoCommit           执行结束后恢复的自动提交标志
     * @return boolean       
     */
    public boolean updateClob(String dbIdentifier, String tableName, String columnName, 
            List lstClobValue, Connection conn, boolean autoCommit);
}
