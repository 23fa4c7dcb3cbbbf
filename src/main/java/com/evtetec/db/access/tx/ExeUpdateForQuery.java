/*
 * Runs write SQL (insert, delete, update) on a JDBC Connection, taking an ordered map from SQL
 * text to its parameters and rewriting each SQL with parseHzSql for the given database identifier
 * before preparing it. executeMultiUpdateForQuery sends each SQL as a batch, while
 * executeUpdateForQuery runs each SQL once through update. On failure the update paths log, then
 * throw HorizonException with a message from getErrorMessage. The blob and clob methods hand work
 * to an XlobProcessor picked by database identifier and return false on any exception. Every
 * public method passes the connection to releaseDbResource in its finally block, on success and
 * failure alike.
 */
package com.evtetec.db.access.tx;

import com.evtetec.db.access.IExeUpdateForQuery;
import com.evtetec.db.xlob.XlobProcessor;
import com.evtetec.exception.HorizonException;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> Update:</p>
 * <b> insert/delete/update </b>
 * */
public class ExeUpdateForQuery extends ExeBase implements IExeUpdateForQuery {
    
    private static Logger logger = LoggerFactory.getLogger(ExeUpdateForQuery.class);
    
    /**
     * Uses one PreparedStatement and one executeBatch per map key, in the map's insertion order.
     * It returns true only after every batch has run, and any failure throws instead of returning
     * false.
     */
    @Override
    public boolean executeMultiUpdateForQuery(String dbIdentifier, LinkedHashMap mapSqlParameters, Connection conn, boolean autoComm) {
        boolean flag = false;
        String sql = null;
        List lstParameters = null;
        PreparedStatement pstmt = null;
        try {
            Iterator it = mapSqlParameters.keySet().iterator();
            while (it.hasNext()) {
                sql = (String)it.next();
                List rowsParameters = (List)mapSqlParameters.get(sql);
                // The raw key was already used for the lookup above. From here on, sql holds the
                // parsed form, and that form is what an error message reports.
                sql = parseHzSql(dbIdentifier, sql);
                pstmt = conn.prepareStatement(sql);
                // With no parameters, a single empty batch entry is added so the statement still
                // runs once.
                if (rowsParameters == null || rowsParameters.isEmpty()) {
                    pstmt.addBatch();
                }else{
                    // Only the first element decides the shape. If it is a List, every element is
                    // a row: [[1,"a"],[2,"b"]] gives two batch entries. Otherwise the whole list
                    // is one row: [1,"a"] gives one entry.
                    Object obj = rowsParameters.get(0);
                    if (obj instanceof List) {
                        int len = rowsParameters.size();
                        for (int i = 0; i < len; i++) {
                            lstParameters = (List) rowsParameters.get(i);
                            // The placeholder count is checked only on this row path. A mismatch
                            // throws, which the catch below turns into a HorizonException.
                            boolean isSameNumber = checkQuestionNumber(sql, lstParameters);
                            if (!isSameNumber) {// not compared SQL and parameter's number
                                throw new SQLException("Not compared SQL and parameter's number.\rParameter number: " + lstParameters.size() + ", SQL: " + sql);
                            }
                            setParameters(pstmt, lstParameters);
                            pstmt.addBatch();
                        }
                    } else {// one dimensional array (list)
                        setParameters(pstmt, rowsParameters);
                        pstmt.addBatch();
                    }
                }
                pstmt.executeBatch();
                // The statement is released after each key. The finally block then releases the
                // last statement again, together with the connection.
                releaseDbResource(null, pstmt);
            }
            flag = true;
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            ex.printStackTrace();
            // lstParameters holds the last row that was reached, or null if the failure came on a
            // flat list or before any row.
            String msg = getErrorMessage(sql, lstParameters, mapSqlParameters, dbIdentifier);
            logger.error(msg);
            throw new HorizonException(msg, ex);
        } finally {
            releaseDbResource(conn, pstmt);
        }
        return flag;
    }
    
    /**
     * Each value must be one flat parameter list. The SQL entries run in map order, each as a
     * single executeUpdate.
     */
    @Override
    public boolean executeUpdateForQuery(String dbIdentifier, LinkedHashMap mapSqlParameters, Connection conn, boolean autoComm) {
        boolean flag = false;
        String sql = null;
        List lstParameters = null;
        
        try {
            Iterator it = mapSqlParameters.keySet().iterator();
            while (it.hasNext()) {
                sql = (String)it.next();
                lstParameters = (List)mapSqlParameters.get(sql);
                // parse SQL
                sql = parseHzSql(dbIdentifier, sql);
                flag = update(conn, sql, lstParameters);
                if (!flag) break;
            }
        } catch (Exception ex) {
            flag = false;
            logger.error(ex.getMessage());
            ex.printStackTrace();
            // No map is passed here, so the message lists only the failing SQL and its parameters.
            String msg = getErrorMessage(sql, lstParameters);
            logger.error(msg);
            throw new HorizonException(msg, ex);
        } finally {
            releaseDbResource(conn);
        }
        return flag;
    }
    
    
    /**
     * Prepares, binds and executes one statement, and returns true once executeUpdate completes
     * without throwing.
     */
    private boolean update(Connection conn, String sql, List lstParameters) throws SQLException {
        // A placeholder count mismatch is only logged at debug level, and execution goes on.
        boolean isSameNumber = checkQuestionNumber(sql, lstParameters);
        if (!isSameNumber) {
            logger.debug(" SQL: Not compared SQL and parameters's number.");
        }
        boolean flag = false;
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(sql);
            setParameters(pstmt, lstParameters);
            pstmt.executeUpdate();
            flag = true;
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
            ex.printStackTrace();
            String msg = getErrorMessage(sql, lstParameters);
            logger.error(msg);
            throw new HorizonException(msg, ex);
        } finally {
            // Only the statement is released here, because the connection stays in use for the
            // caller's remaining SQL.
            releaseDbResource(null, pstmt);
        }
        return flag;
    }
    
    /**
     * Unlike the update methods, this one prints any exception and returns false instead of
     * throwing.
     */
    @Override
    public boolean updateBlob(String dbIdentifier, String tableName, String columnName, InputStream inputStream, String idValue, Connection conn, boolean autoComm) {
        boolean flag = false;
        try {
            XlobProcessor xlobPro = getLobProcessorClass(dbIdentifier);
            flag = xlobPro.updateBlob(conn, tableName, columnName, inputStream, idValue);
        } catch (SQLException e) {
            e.printStackTrace();
            // The finally block still runs before this return, so the connection is released on
            // failure as well.
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
            return flag;
        } finally {
            releaseDbResource(conn);
        }
        return flag;
    }
    
    /**
     * Follows the same pattern as updateBlob, with the clob data taken from lstParameters.
     */
    @Override
    public boolean updateClob(String dbIdentifier, String tableName, String columnName, List lstParameters, Connection conn, boolean autoComm) {
        boolean flag = false;
        try {
            XlobProcessor xlobPro=getLobProcessorClass(dbIdentifier);
            flag=xlobPro.updateClob(conn, tableName, columnName, lstParameters);
        } catch (SQLException e) {
            e.printStackTrace();
            return flag;
        }catch(Exception e){
            e.printStackTrace();
            return flag;
        }finally {
            releaseDbResource(conn);
        }
        return flag;
    }
    
    private void putLoggedSqlMapBySqlAndParameters(String sql, List lstParameters) {
        LinkedHashMap mapSqlParameters = new LinkedHashMap(1);
        mapSqlParameters.put(sql, lstParameters);
    }
    
    /**
     * Passing a null map makes the message stop after the failing SQL and its parameters.
     */
    private String getErrorMessage(String sql, List lstParameters) {
        return getErrorMessage(sql, lstParameters, null, null);
    }
    
    /**
     * Builds a header, the failing SQL and its parameters. When a map is given, it adds a numbered
     * listing of every SQL and parameter set, using the same flat-list or row-list rule as
     * executeMultiUpdateForQuery.
     */
    private String getErrorMessage(String sql, List lstParameters, LinkedHashMap mapSqlParameters, String dbIdentifier) {
        StringBuffer sb = new StringBuffer();
        sb.append("执行SQL语句时发生异常 [Occured exception when execute the sql]");
        // Every line of the message is separated by this two-character sequence.
        String enter = "\n\r";
        if (sql != null) {
            sb.append(enter).append("   SQL语句: ").append(sql);
        }
        if (lstParameters != null && lstParameters.size() > 0) {
            sb.append(enter).append("   SQL参数:");
            zuheSqlParameter(sb, lstParameters);
        }
        if (mapSqlParameters == null) {
            return sb.toString();
        }
        // 全部的SQL语句及对应的SQL参数
        sb.append(enter).append("以上是最后执行的SQL及SQL参数；以下是全部的SQL及SQL参数:");
        sb.append(enter).append("----- SQL & Parmeters -----[START]");
        // 纪录SQL语句序号;
        int sqlIndex = 1;
        Iterator it = mapSqlParameters.keySet().iterator();
        while (it.hasNext()) {
            sql = (String)it.next();
            List rowsParameters = (List)mapSqlParameters.get(sql);
            sb.append(enter).append(sqlIndex).append(". SQL语句: ").append(sql);
            sqlIndex++;
            if (rowsParameters == null || rowsParameters.isEmpty()) {
                sb.append(enter).append("    没有SQL参数。");
            } else {
                Object obj = rowsParameters.get(0);
                // For example, rows [[1],[2]] print two entries labelled (1) and (2), holding { 1
                // } and { 2 }.
                if (obj instanceof List) {// two dimensional array (list of parameter rows)
                    int len = rowsParameters.size();
                    for (int i = 0; i < len; i++) {
                        sb.append(enter).append("    (").append(i + 1).append(") SQL参数:");
                        lstParameters = (List)rowsParameters.get(i);
                        zuheSqlParameter(sb, lstParameters);
                    }
                } else {// one dimensional array (list)
                    sb.append(enter).append("    (1) SQL参数:");
                    zuheSqlParameter(sb, rowsParameters);
                }
            }
        }
        sb.append(enter).append("----- SQL & Parmeters -----[ END ]");
        return sb.toString();
    }
    
    /**
     * Appends the values as " { a , b }". For example, [5, null] gives " { 5 , null }", because
     * appending a null Object writes "null". A null or empty list appends the no-parameters label
     * instead.
     */
    private void zuheSqlParameter(StringBuffer stringBuffer, List lstParameters) {
        if (lstParameters == null || lstParameters.isEmpty()) {
            stringBuffer.append("没有SQL参数。");
            return;
        }
        String splitor = " , ";
        stringBuffer.append(" { ").append(lstParameters.get(0));
        int len = lstParameters.size();
        for (int i = 1; i < len; i++) {
            stringBuffer.append(splitor).append(lstParameters.get(i));
        }
        stringBuffer.append(" }");
    }
    
}
