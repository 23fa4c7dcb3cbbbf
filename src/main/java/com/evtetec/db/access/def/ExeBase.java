/*
 * Shared helpers for the database access classes in this package: they find or build a SQL parser
 * for a database identifier, rewrite SQL through it, bind and count statement parameters, create
 * the configured LOB processor, and open and close JDBC resources. Parsers are cached in one
 * static map shared by all subclasses and threads. For SQL Server, building a parser briefly opens
 * and then releases a connection to read the product version.
 */
package com.evtetec.db.access.def;

import com.evtetec.db.DBConfigInfoHelper;
import com.evtetec.db.sql.SQLParser;
import com.evtetec.db.xconnection.ConnectionFactory;
import com.evtetec.db.xconnection.InvalidIdentifierException;
import com.evtetec.db.xlob.CommonXlobProcessor;
import com.evtetec.db.xlob.XlobProcessor;
import com.evtetec.exception.HorizonException;
import com.evtetec.exception.extend.DBException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * 
 * 功能简述:
 *      所有数据库访问接口的基类。包含共有方法。
 *
 */
class ExeBase
{
    /**
     * Keyed by database identifier. The synchronized map makes each get and put thread-safe, but
     * the lookup and the later put are separate steps. Two threads missing at once may both build
     * a parser, and the later put replaces the earlier one.
     */
    private static Map sqlParserMap = Collections.synchronizedMap(new HashMap(6));
    
    /**
     * 功能描述：获取指定数据库对应的SQL解析器（按数据库标识符缓存）
     *
     * @param dbIdentifier 数据库标识符
     * @return SQL解析器
     * @throws InvalidIdentifierException 数据库标识所对应的数据库类型为null或空
     */
    protected SQLParser getSqlParser(String dbIdentifier) throws InvalidIdentifierException
    {
        Object objSqlParser = sqlParserMap.get(dbIdentifier);
        // Once an identifier is cached, the configured database type is not read again.
        if (objSqlParser != null)
        {
            return (SQLParser)objSqlParser;
        }
        String strDBType = DBConfigInfoHelper.getDatabaseType(dbIdentifier);
        if (strDBType == null || strDBType.trim().length() == 0)
        {
            throw new InvalidIdentifierException("数据库标识所对应的数据库类型为null或空。dbIdentifier: " + dbIdentifier);
        }
        
        SQLParser sqlParser = null;
        // Example: " Sql Server " becomes "SQLSERVER" after trim, removing inner spaces and
        // upper-casing, so it takes the SQL Server branch.
        strDBType = strDBType.trim().replaceAll(" ", "").toUpperCase();
        if ("SQLSERVER".equals(strDBType))
        {
            String dbProductVersion = null;
            
            Connection conn = null;
            // If getting the connection or its metadata fails, the trace is printed and
            // dbProductVersion stays null. The parser is still built with a null version and
            // cached below.
            try
            {
                conn = getConnection(dbIdentifier);
                DatabaseMetaData dbmd = conn.getMetaData();
                dbProductVersion = dbmd.getDatabaseProductVersion();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Runs on success and on failure; a null conn makes releaseDbResource do nothing.
                releaseDbResource(conn);
                conn = null;
            }
            
            sqlParser = new SQLParser(strDBType, dbProductVersion);
        }
        else
        {
            sqlParser = new SQLParser(strDBType, null);
        }
        
        // Cached after either branch, including a SQL Server parser whose version came back null.
        sqlParserMap.put(dbIdentifier, sqlParser);
        return sqlParser;
    }    
    
    /**
     * 将含有自定义函数的SQL语句解析成可执行的SQL
     * @param dbIdentifier 数据库标识符
     * @param sql          待解析的SQL
     * @return 可执行的SQL
     * @throws InvalidIdentifierException 
     */
    protected String parseHzSql(String dbIdentifier, String sql) throws InvalidIdentifierException
    {
        // An InvalidIdentifierException from the parser lookup propagates to the caller unchanged.
        SQLParser sqlParser = getSqlParser(dbIdentifier);
        return sqlParser.parse(sql);
    }
    
    /**
     * 功能描述：设置SQL条件参数值
     *
     * @param pstmt       预编译语句对象
     * @param lstConditions   条件集合
     */
    protected void setParameters(PreparedStatement pstmt, List lstConditions) throws SQLException
    {
        if (pstmt == null)
        {
            //pstmt为null，什么也不做。
            return;
        }
        
        if (lstConditions == null || lstConditions.isEmpty())
        {
            // 列表为null时，什么也不做。
            return;
        }
        
        // JDBC parameter indexes start at 1, so list element i binds to position i + 1. Example:
        // ["a", 5] gives setObject(1, "a") and setObject(2, 5).
        int len = lstConditions.size();
        for (int i = 0; i < len; i++)
        {
            Object object = lstConditions.get(i);
            pstmt.setObject(i + 1, object);
        }
    }
    
    /**
     * 功能描述: 检查SQL语句的问号数量与参数个数是否一致
     * @param sql            SQL语句
     * @param lstParameters  SQL参数
     * @return 若isCompared为true，返回true
     *         @exception   SQL语句与参数值数量不匹配
     */
    protected boolean checkQuestionNumber(String sql, List lstParameters)
    {
        if (sql == null)
        {
            throw new HorizonException("SQL语句为null (Invalid sql: the sql is null.)");
        }
        
        sql = sql.trim();
        if (sql.length() == 0)
        {
            throw new HorizonException("SQL语句为空 (Invalid sql: the sql is empty.)");
        }
        
        final char chr = '?'; // 问号
        // Counts every '?' character in the trimmed SQL, including any inside quoted literals.
        int i = sql.indexOf(chr);
        if (i == -1)
        {
            // 没有问号
            if (lstParameters == null || lstParameters.isEmpty())
            {
                return true;
            }
            
            throw new HorizonException(
                "SQL语句与参数值数量不匹配：SQL语句没有问号，但却有参数。 (Not compared SQL and parameters's number: " + 
                    "the sql hasn't question-mark, but has condition-value): \n" +
                    "parameter-number: " + lstParameters.size() +
                    ", SQL: " + sql);
        }
        
        // From here at least one '?' exists, so an empty or null parameter list is a mismatch.
        if (lstParameters == null || lstParameters.isEmpty())
        {
            throw new HorizonException(
                "SQL语句中有问号，但却没有条件值。 (The sql has question-mark, but NO condition-value): " +
                    sql);
        }
        
        int endCondition = -1;
        int iCount = 0;
        int step = 1;
        // The first '?' was already found at i, so each pass counts one mark and then searches
        // past it. Example: "a=? and b=?" counts 1, finds the second, counts 2, then finds -1 and
        // stops.
        do
        {
            iCount += step;
            i = sql.indexOf(chr, i + step);
        }
        while (i != endCondition);
        
        boolean isCompared = (iCount == lstParameters.size());
        //比较是否一致
        if (!isCompared)
        {
            throw new HorizonException("SQL语句与参数值数量不匹配 (Not compared SQL and parameters's number): \n" +
                            "parameter-number: " + lstParameters.size() +
                ", SQL: " + sql);
        }
       
        // Every mismatch throws above, so any normal return is true.
        return isCompared;
    }
    
    //-------------------- 连接数据库相关 ---------------------------------------
    
    /**
     * 功能描述：获取指定数据库对应的LOB类型处理器的实现类。</p>
     *   LobProcessor：<em>com.evtetec.db.xlob.XlobProcessor</em>
     *
     * @param dbIdentifier    数据库标识
     * @return the processor instance
     * @throws InvalidIdentifierException 不存在给定的数据库标识
     * @throws ClassNotFoundException 没有找到类定义
     * @throws InstantiationException   
     * @throws IllegalAccessException
     */
    protected static XlobProcessor getLobProcessorClass(String dbIdentifier)
        throws InvalidIdentifierException, ClassNotFoundException, 
               InstantiationException, IllegalAccessException
    {
        // A blank identifier is rejected before any configuration lookup.
        if (dbIdentifier == null || dbIdentifier.trim().length() == 0)
        {
            throw new InvalidIdentifierException("非法的数据库标识：null or empty");
        }
        
        String strLobProClass = DBConfigInfoHelper.getLobProcessorClass(dbIdentifier);
        // The configured class name is loaded and created through its no-argument constructor,
        // giving a new processor on each call.
        Object object = Class.forName(strLobProClass).newInstance();
        // Only CommonXlobProcessor subclasses are accepted, because the buffer size is set through
        // that type. Other XlobProcessor types throw.
        if (object instanceof CommonXlobProcessor)
        {
            CommonXlobProcessor xlob = (CommonXlobProcessor)object;
            xlob.setBufferSize(ExeBase.getBufferSize(dbIdentifier));
            return xlob;
        }
        else
        {
            throw new InvalidIdentifierException(
                "指定的处理大字段实现类非法：没有继承自" + CommonXlobProcessor.class.getName() + "抽象类。数据库标识符：" 
                + dbIdentifier);
        }
    }
    
    /**
     * 功能描述：获取指定数据库对应的流缓冲区大小（单位：Byte）
     *
     * @param dbIdentifier    数据库标识
     * @return the buffer size
     * @throws InvalidIdentifierException 不存在给定的数据库标识
     */
    protected static int getBufferSize(String dbIdentifier) throws InvalidIdentifierException
    {
        // The value comes straight from configuration for this identifier, in bytes.
        return DBConfigInfoHelper.getLobBufferSize(dbIdentifier);
    }

    /**
     * 功能描述：根据指定的数据库标识符，获取对应数据库的数据库连接。
     *
     * @param dbIdentifier   数据库标识符
     * @return
     * @throws InvalidIdentifierException       数据库SID为null或空字符串，或在XML中或其他数据源中不存在该数据库标识
     */
    protected static Connection getConnection(String dbIdentifier) throws InvalidIdentifierException
    {
        // Each call returns a connection from the factory that the caller must release, for
        // example through releaseDbResource.
        return ConnectionFactory.getConnection(dbIdentifier);
    }
    
    /**
     * 
     * 功能描述：关闭或释放指定与数据库操作相关的资源
     *
     * @param conn              数据库连接对象
     */
    protected static void releaseDbResource(Connection conn)
    {
        // Delegates with no statement or result set to close.
        releaseDbResource(conn, null, null);
    }
    
    /**
     * 
     * 功能描述：关闭或释放指定与数据库操作相关的资源
     *
     * @param conn              数据库连接对象
     * @param stmt             数据库操作Statement对象或其子类对象
     */
    protected static void releaseDbResource(Connection conn, Statement stmt)
    { 
        // Delegates with no result set to close.
        releaseDbResource(conn, stmt, null);
    }
    
    /**
     * 
     * 功能描述：关闭或释放指定与数据库操作相关的资源
     *
     * @param conn              数据库连接对象
     * @param stmt              数据库操作Statement对象或其子类对象
     * @param rs                数据库ResultSet对象
     */
    protected static void releaseDbResource(Connection conn, Statement stmt, ResultSet rs)
    { 
        // Close ResultSet object
        if (rs != null)
        {
            // Closing goes in the order result set, statement, connection.
            try
            {
                rs.close();
            }
            catch (SQLException sqlEx)
            {
                // If the result set fails to close, the statement and connection are still closed
                // before the DBException is thrown. If that nested close throws, its exception is
                // the one that reaches the caller.
                releaseDbResource(conn, stmt, null);
                throw new DBException(sqlEx, "0001", "关闭数据库查询结果集对象异常");
            }
        }
        
        // Close Statement
        if (stmt != null)
        {
            try    
            {
                stmt.close();
            }
            catch (SQLException sqlEx)
            {
                // A failed statement close still closes the connection before throwing.
                releaseDbResource(conn, null, null);
                throw new DBException(sqlEx, "0001", "关闭数据库Statement对象或其子类对象异常");
            }
        }
        
        // Close Connection
        if (conn != null)
        {
            try    
            {
                conn.close();
            }
            catch (SQLException sqlEx)
            {
                // Nothing is left to release at this point, so only the wrapped exception is
                // thrown.
                throw new DBException(sqlEx, "0001", "关闭数据库连接对象异常");
            }
        }
    }    
}
