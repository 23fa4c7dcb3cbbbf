/*
 * Runs update SQL on a JDBC Connection supplied by the caller, inside one manual transaction,
 * where each key of an insertion-ordered map is a statement and its value holds that statement's
 * parameters. Each public method turns auto-commit off and works through the map in order. It
 * commits only when everything succeeds and rolls back otherwise, then in finally restores the
 * caller's auto-commit flag and passes the connection to releaseDbResource. The batch method adds
 * one batch entry per parameter row, while the single method hands each statement to update. The
 * LOB methods delegate to an XlobProcessor chosen by dbIdentifier.
 */
package com.evtetec.db.access.def;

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
 * 【数据库更新】 数据库更新操作的执行类，提供以下方法：
 * 1)executeUpdateForQuery方法，逐句执行SQL及其参数；
 * 2)executeMultiUpdateForQuery方法，基于多个SQL及多组参数进行批量执行；
 * 3)updateBlob、updateClob方法，更新大字段。
 */
public class ExeUpdateForQuery extends ExeBase implements IExeUpdateForQuery {
    /**
     * Shared by every method for error logs and for the debug note about mismatched parameter
     * counts.
     */
    private static Logger logger = LoggerFactory.getLogger(ExeUpdateForQuery.class);

    /**
     * 根据一个满足RunSQL类格式构造的LinkedHashMap实例和Connection实例调用PreparedStatement进行数据库操作，
     * 执行多句SQL/多行SQL参数的批量操作。执行前会解析HZSQL。
     * 
     * 方法内部关闭自动提交，全部成功后提交，失败时回滚，最后恢复自动提交标志并释放连接。
     * 
     * @param dbIdentifier
     *            应用服务器采用的数据库；作用主要是为解析HZSQL服务；
     * @param mapSqlParameters
     *            RunSQL类格式构造的LinkedHashMap实例；
     *            key为SQL语句String，而value为List<List>或List，即多组参数或一组参数，如果为null或元素个数为0，则不设置参数；
     * @param conn
     *            与数据库的连接；
     * @param autoComm
     *            执行结束后对Connection恢复的“自动提交”标志值；
     * @return 执行成功标志。只有所有语句都执行成功，才为true；执行出错时抛出HorizonException
     */
    @Override
    public boolean executeMultiUpdateForQuery(final String dbIdentifier, final LinkedHashMap mapSqlParameters,
            final Connection conn, boolean autoComm) {
        // Set to true only after commit succeeds, because finally uses it to decide whether to
        // roll back.
        boolean flag = false;
        // Declared outside try so the catch can report the statement that was in progress when the
        // failure happened.
        String sql = null;

        List lstParameters = null;
        PreparedStatement pstmt = null;
        try {
            // With auto-commit off, every statement in the map belongs to one transaction; finally
            // restores autoComm whatever the outcome.
            conn.setAutoCommit(false);

            // 遍历map，以key为SQL语句、value为List的参数，执行SQL操作
            final Iterator it = mapSqlParameters.keySet().iterator();
            while (it.hasNext()) {
                // LinkedHashMap iteration follows insertion order, so statements run in the order
                // the caller added them; a repeated SQL string is a single key and therefore runs
                // once.
                sql = (String) it.next();
                // 取出本次SQL的参数。规范：List<List1,List2...>=> 为一个二维列表，其中List1/List2是a row of parameters；
                // 或者为一组参数的List。
                final List rowsParameters = (List) mapSqlParameters.get(sql);

                // 解析HZSQL
                sql = parseHzSql(dbIdentifier, sql);

                // A fresh PreparedStatement is prepared for each key; only the first element of
                // the value decides whether the value is treated as rows or as one parameter set.
                pstmt = conn.prepareStatement(sql);

                // A null or empty value falls through to the else branch, which still adds one
                // batch entry with no parameters.
                if (rowsParameters != null && !rowsParameters.isEmpty()) {
                    // 如果本次SQL还有多组参数，则进行批量操作。
                    Object obj = rowsParameters.get(0);
                    // 判断是否为List，因为所有参数都为纯参数，是不可能为List类型的。
                    if (obj instanceof List) {
                        // 获取参数组数量
                        final int len = rowsParameters.size();
                        // For example, the value [[1,"a"],[2,"b"]] yields two addBatch calls and
                        // one executeBatch, so the statement runs twice in a single round trip.
                        for (int i = 0; i < len; i++) {
                            // 获取某一行参数数组
                            lstParameters = (List) rowsParameters.get(i);

                            // 进行SQL与参数数量的匹配校验
                            boolean isSameNumber = checkQuestionNumber(sql, lstParameters);
                            // A count mismatch becomes an SQLException that the outer catch turns
                            // into a HorizonException, so earlier statements in the map are rolled
                            // back too.
                            if (!isSameNumber) {
                                throw new SQLException("Not compared SQL and parameter's number."
                                        + "\r" + "Parameter number: " + lstParameters.size()
                                        + ", SQL: " + sql);
                            }

                            // 为各个SQL参数进行赋值操作
                            setParameters(pstmt, lstParameters);

                            // 添加一条记录操作，为批量提交进行准备
                            pstmt.addBatch();
                        }
                    } else {
                        // 说明就是一组SQL执行参数。
                        setParameters(pstmt, rowsParameters);

                        // 添加一条记录操作，为批量提交进行准备
                        pstmt.addBatch();
                    }
                } else {
                    // A statement without parameters is still batched once, so it executes exactly
                    // one time.
                    pstmt.addBatch();
                }
                // 进行数据的批量提交。
                pstmt.executeBatch();
                // Called with a null connection argument once per key, before the next key
                // prepares its own statement.
                releaseDbResource(null, pstmt);
            }
            // Reached only after every key's batch has executed without an exception; an empty map
            // commits nothing and returns true.
            conn.commit();

            flag = true;
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            ex.printStackTrace();

            // Passing the whole map appends a numbered listing of every statement and its
            // parameters after the last-executed one.
            String msg = getErrorMessage(sql, lstParameters, mapSqlParameters, dbIdentifier);
            logger.error(msg);

            // finally still runs while this exception propagates, so rollback and restoring
            // auto-commit happen before the caller sees it; the method therefore either returns
            // true or throws.
            throw new HorizonException(msg, ex);
        } finally {
            if (conn != null) {
                if (!flag) {
                    // rollback logs its own failures instead of throwing, so restoring auto-commit
                    // and releasing resources still happen.
                    rollback(conn);
                }
                // A failure to restore auto-commit is only logged so it cannot replace the
                // exception already in flight.
                try {
                    // 恢复自动提交标志状态；
                    conn.setAutoCommit(autoComm);
                } catch (SQLException e) {
                    // 做自动提交状态的恢复，不至于过多抛错，只需记录即可。
                    logger.error("设置数据库连接的自动提交状态失败。异常信息：" + e.getMessage());
                }

                // pstmt is the last statement prepared, or null when the map was empty or
                // preparation never succeeded.
                releaseDbResource(conn, pstmt);
            }
        }

        return flag;
    }

    /**
     * 根据一个满足RunSQL类格式构造的LinkedHashMap实例和Connection实例调用PreparedStatement进行数据库操作，
     * 逐句执行SQL及其一组参数。执行前会解析HZSQL。
     * @param dbIdentifier
     *            应用服务器采用的数据库；作用主要是为解析HZSQL服务；
     * @param mapSqlParameters
     *            RunSQL类格式构造的LinkedHashMap实例；key为SQL语句String，而value为该SQL的一组参数；
     * @param conn
     *            与数据库的连接；
     * @param autoComm
     *            执行结束后对Connection恢复的“自动提交”标志值；
     * @return 执行成功标志。注意：只要一条SQL执行失败，则所有的SQL执行均不会提交；
     */
    @Override
    public boolean executeUpdateForQuery(final String dbIdentifier, final LinkedHashMap mapSqlParameters,
            final Connection conn, boolean autoComm) {
        // With an empty map the loop never runs, flag stays false, nothing is committed, finally
        // rolls back, and false is returned.
        boolean flag = false;
        String sql = null;
        List lstParameters = null;
        try {
            conn.setAutoCommit(false);

            // 遍历map，以key为SQL语句、value为List的参数，执行SQL操作
            final Iterator it = mapSqlParameters.keySet().iterator();
            while (it.hasNext()) {
                sql = (String) it.next();
                // 取出本次SQL的一组参数
                lstParameters = (List) mapSqlParameters.get(sql);

                // 解析HZSQL
                sql = parseHzSql(dbIdentifier, sql);

                // Each statement executes at once through its own PreparedStatement within the
                // open transaction, and any exception from update goes to the catch below.
                flag = update(conn, sql, lstParameters);
                if (!flag) {
                    // 只要一条语句没有执行成功，则不执行commit()提交，而全部回退。
                    break;
                }
            }
            // Commit happens only when the last call to update reported success.
            if (flag) {
                conn.commit();
            }

            // Returning inside try still lets finally restore auto-commit and release the
            // connection after the value is computed.
            return flag;
        } catch (Exception ex) {
            // Reset because an earlier statement may have left flag true, and finally must roll
            // back after any failure.
            flag = false;
            logger.error(ex.getMessage());
            ex.printStackTrace();

            // The short form lists only the failing statement and its parameters, not the whole
            // map.
            String msg = getErrorMessage(sql, lstParameters);
            logger.error(msg);

            throw new HorizonException(msg, ex);
        } finally {
            if (conn != null) {
                if (!flag) {
                    rollback(conn);
                }
                try {
                    // 恢复自动提交标志状态；
                    conn.setAutoCommit(autoComm);
                } catch (SQLException e) {
                    // 做自动提交状态的恢复，不至于过多抛错，只需记录即可。
                    logger.error("设置数据库连接的自动提交状态失败。异常信息：" + e.getMessage());
                }

                // Only the connection is released here because update closes each of its own
                // statements.
                releaseDbResource(conn);
            }
        }
    }

    /**
     * 底层具体执行sql的方法，直接执行SQL，不做SQL合法校验；主要完成SQL的执行及参数的设置动作。
     * @param conn
     *            与数据库的连接；
     * @param sql
     *            满足JDBC要求的SQL语句，已完成HZSQL到数据库SQL的转换，不再做校验，直接执行；（参数用"?"）
     * @param lstParameters
     *            执行当前SQL的各个参数的集合；
     * @return 是否执行成功；执行出错时抛出HorizonException
     * @throws SQLException
     */
    private boolean update(final Connection conn, final String sql, final List lstParameters) throws SQLException {
        // 进行SQL与参数数量的匹配校验，不一致时只记录调试信息
        boolean isSameNumber = checkQuestionNumber(sql, lstParameters);
        // Unlike the batch path, a mismatch is only logged at debug level and execution continues,
        // leaving the outcome to the driver.
        if (!isSameNumber) {
            logger.debug(" SQL: Not compared SQL and parameters's number.");
        }

        boolean flag = false;
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(sql);

            // 为各个SQL参数进行赋值操作
            setParameters(pstmt, lstParameters);

            // 执行SQL操作
            pstmt.executeUpdate();

            flag = true;
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
            ex.printStackTrace();

            String msg = getErrorMessage(sql, lstParameters);
            logger.error(msg);

            // The caller's catch for Exception receives this HorizonException and wraps it again
            // with a message it builds itself.
            throw new HorizonException(msg, ex);
        } finally {
            if (pstmt != null) {
                // An SQLException from close goes out through the throws clause to the caller's
                // catch.
                pstmt.close();
            }
        }

        return flag;
    }

    // 更新Blob字段；成功时提交，失败时回滚并返回false，最后恢复自动提交标志并释放连接。
    @Override
    public boolean updateBlob(final String dbIdentifier, final String tableName, final String columnName,
            final InputStream inputStream, final String idValue, final Connection conn, boolean autoComm) {
        // Takes the processor's result; false skips the commit and makes finally roll back.
        boolean flag = false;
        try {
            conn.setAutoCommit(false);

            // The processor is chosen per dbIdentifier and works on this same connection, so the
            // commit below covers its writes.
            XlobProcessor xlobPro = getLobProcessorClass(dbIdentifier);
            flag = xlobPro.updateBlob(conn, tableName, columnName, inputStream, idValue);

            if (flag) {
                conn.commit();
            }
        } catch (SQLException e) {
            e.printStackTrace();

            // Exceptions are printed, not rethrown, so the caller learns the outcome only from the
            // returned flag; finally still runs after this return.
            return flag;
        } catch (Exception e) {
            e.printStackTrace();

            return flag;
        } finally {
            if (conn != null) {
                if (!flag) {
                    rollback(conn);
                }
                try {
                    // 恢复自动提交标志状态；
                    conn.setAutoCommit(autoComm);
                } catch (SQLException e) {
                    // 做自动提交状态的恢复，不至于过多抛错，只需记录即可。
                    logger.error("设置数据库连接的自动提交状态失败。异常信息：" + e.getMessage());
                }
                releaseDbResource(conn);
            }
        }

        return flag;
    }

    // 更新Clob字段；成功时提交，失败时回滚并返回false，最后恢复自动提交标志并释放连接。
    @Override
    public boolean updateClob(final String dbIdentifier, final String tableName, final String columnName,
            final List lstParameters, final Connection conn, boolean autoComm) {
        boolean flag = false;
        try {
            conn.setAutoCommit(false);

            // lstParameters is passed unchanged to the processor, which decides how to use it.
            XlobProcessor xlobPro = getLobProcessorClass(dbIdentifier);
            flag = xlobPro.updateClob(conn, tableName, columnName, lstParameters);

            if (flag) {
                conn.commit();
            }
        } catch (SQLException e) {
            e.printStackTrace();

            return flag;
        } catch (Exception e) {
            e.printStackTrace();

            return flag;
        } finally {
            if (conn != null) {
                if (!flag) {
                    rollback(conn);
                }
                try {
                    // 恢复自动提交标志状态；
                    conn.setAutoCommit(autoComm);
                } catch (SQLException e) {
                    // 做自动提交状态的恢复，不至于过多抛错，只需记录即可。
                    logger.error("设置数据库连接的自动提交状态失败。异常信息：" + e.getMessage());
                }
                releaseDbResource(conn);
            }
        }

        return flag;
    }

    // 以下为内部方法。

    // 进行事务回滚操作，异常只记录不抛出。
    private void rollback(final Connection conn) {
        // The null guard lets callers pass the connection without checking it first.
        if (conn != null) {
            try {
                conn.rollback();
            } catch (SQLException sqlEx) {
                logger.error(sqlEx.getMessage());
                sqlEx.printStackTrace();
            } catch (Exception ex) {
                logger.error(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    // 将一句SQL及参数集合放入一个局部的map中。
    private void putLoggedSqlMapBySqlAndParameters(final String sql, final List lstParameters) {
        final LinkedHashMap mapSqlParameters = new LinkedHashMap<>(1);
        mapSqlParameters.put(sql, lstParameters);
    }

    // 获取单条SQL执行出错时的错误信息。
    private String getErrorMessage(final String sql, final List lstParameters) {
        // A null map makes the long form return right after the last-statement section.
        return getErrorMessage(sql, lstParameters, null, null);
    }

    /**
     * 组装错误信息：包含最后执行的SQL及其参数；传入mapSqlParameters时，再附上全部的SQL及SQL参数。
     * @param sql
     * @param lstParameters
     * @param mapSqlParameters
     *            可为空，为空时只输出最后执行的SQL及参数；
     * @param dbIdentifier
     * @return errorMessage
     */
    private String getErrorMessage(String sql, List lstParameters, final LinkedHashMap mapSqlParameters,
            final String dbIdentifier) {
        final StringBuffer sb = new StringBuffer();
        sb.append("执行SQL语句时发生异常 [Occured exception when execute the sql]");
        // Used as the separator before every line appended to the message.
        final String enter = "\n\r";
        if (sql != null) {
            sb.append(enter + "   SQL语句: " + sql);
        }
        // A null or empty list leaves out the parameter header for the last statement.
        if (lstParameters != null && lstParameters.size() > 0) {
            sb.append(enter + "   SQL参数:");
            zuheSqlParameter(sb, lstParameters);
        }

        // 以下展示全部的SQL语句，及单句SQL对应的SQL参数集合情况；
        if (mapSqlParameters == null) {
            return sb.toString();
        }

        sb.append(enter
                + "以上是最后执行的SQL及SQL参数；以下是全部的SQL及SQL参数:");
        sb.append(enter + "----- SQL & Parmeters -----[START]");
        // Statements are numbered from 1 in map order, matching the order in which they were
        // executed.
        int sqlIndex = 1;
        final Iterator it = mapSqlParameters.keySet().iterator();
        while (it.hasNext()) {
            sql = (String) it.next();
            final List rowsParameters = (List) mapSqlParameters.get(sql);

            sb.append(enter + sqlIndex + ". SQL语句: " + sql);
            sqlIndex++;

            if (rowsParameters != null && !rowsParameters.isEmpty()) {
                // 观察是否含有两组或多组参数；
                Object obj = rowsParameters.get(0);
                // Uses the same shape rule as the batch path. For example, [[1],[2]] prints "(1)
                // SQL参数: { 1 }" and "(2) SQL参数: { 2 }".
                if (obj instanceof List) {
                    // 批量操作
                    final int len = rowsParameters.size();
                    // i为批量执行时的第几个SQL参数集合
                    for (int i = 0; i < len; i++) {
                        sb.append(enter + "    (" + (i + 1) + ") SQL参数:");
                        // Reassigns only the local parameter, so the caller's variable is
                        // unaffected.
                        lstParameters = (List) rowsParameters.get(i);
                        zuheSqlParameter(sb, lstParameters);
                    }
                } else {
                    // 只有一组参数
                    sb.append(enter + "    (1) SQL参数:");
                    zuheSqlParameter(sb, rowsParameters);
                }
            } else {
                sb.append(enter + "    没有SQL参数。");
            }
        }

        sb.append(enter + "----- SQL & Parmeters -----[ END ]");

        return sb.toString();
    }

    // 将一组SQL参数拼接为 { a , b , ... } 的形式追加到stringBuffer中。
    private void zuheSqlParameter(final StringBuffer stringBuffer, final List lstParameters) {
        // A null or empty list appends a fixed placeholder instead of braces.
        if (lstParameters == null || lstParameters.isEmpty()) {
            stringBuffer.append("没有SQL参数。");
            return;
        }
        final String splitor = " , ";
        // The first element is written without a separator and the loop adds " , " before each
        // later one, so [5,"x"] gives " { 5 , x }"; a null element prints as null through string
        // concatenation.
        stringBuffer.append(" { " + lstParameters.get(0));
        final int len = lstParameters.size();
        for (int i = 1; i < len; i++) {
            stringBuffer.append(splitor + lstParameters.get(i));
        }
        stringBuffer.append(" }");
    }
}
