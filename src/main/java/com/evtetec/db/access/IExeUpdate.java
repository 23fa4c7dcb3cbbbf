package com.evtetec.db.access;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 
 * 功能简述:
 *       普通、快捷的数据库更新操作。包括更新等操作，但不进行事务操作。</p>
 *       之所以定义更新接口，为了最大程度的支持更新过程中对每条SQL执行后，</p>
 *       立即对返回结果进行处理，然后根据处理状态，拼装下一个SQL，然后执行。</p>
 * 注意：
 *       本类不涉及连接对象。</p>
 *       更新大字段时，对应的where条件不建议使用in(子查询)方式。
 *       
 */
public interface IExeUpdate
{
    //注意：接口类型定义中默认为public权限
    
    //------------------------------------------- 普通更新 ---------------------------------------------------------    
    /**
     * 功能描述：执行单条更新SQL语句（数据增加，更新和删除等操作）
     *
     * @param dbIdentifier    数据库标识符
     * @param sql             SQL语句参数
     * @param lstConditions   SQL条件参数
     * @return
     */
    public boolean executeUpdate(String dbIdentifier, String sql, List lstConditions);
    
    /**
     * 功能描述：执行单条更新SQL语句(带参数语句)（数据增加，更新和删除等操作）。
     * 例：executeUpdate(String dbIdentifier, " INSERT INTO XXX (id, name) VALUES(?, ?) ", List@".\")
     *
     * @param dbIdentifier    数据库标识符
     * @param sql             SQL语句
     * @return boolean 
     */
    public boolean executeUpdate(String dbIdentifier, Map sql);
    
    /**
     * 功能描述：执行多条SQL更新语句（数据增加，更新和删除等操作）。
     * <p>例: 其中的一个元素（Map）的结构如下:</p>
     * <pre>
     * Key: "sql"   Value: "UPDATE ... SET fexeTime=SYSDATE, fparam=? WHERE 1 <> 2",
     * Key: "param" Value: new ArrayList(), ==> 无记录返回
     * Key: "listener" Value: new SomeRsProcessor() {}
     * </pre>
     *
     * @param dbIdentifier    数据库标识符
     * @param sql             包含更新更新SQL语句，条件值和监听器的集合，
     * @return
     */
    public boolean executeMultiUpdate(String dbIdentifier, Map sql);  
    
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
     * @return boolean       
     */
    public boolean updateBlob(String dbIdentifier, String tableName, String columnName, 
            InputStream blobValue, String idValue);
    
    /**
     * 
     * 功能描述：更新指定Clob字段内容
     *
     * @param dbIdentifier         数据库标识符
     * @param columnName           clob column name 
     * @param tableName            clob table name
     * @param lstClobValue         List，集合中的值为欲更新入库的Clob值
     * @return boolean       
     *          返回更新结果。不更新（参数为null）或更新操作失败返回false，成功返回true
     */
    public boolean updateClob(String dbIdentifier, String tableName, String columnName, 
            List lstClobValue);
}
