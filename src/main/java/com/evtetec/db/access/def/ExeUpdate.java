/*
 * ExeUpdate runs write statements through JDBC on a connection that getConnection returns for a
 * database identifier, and each statement's text passes through parseHzSql before it is prepared.
 * The multi-statement and LOB methods read the connection's auto-commit mode, switch it off,
 * commit only when every step succeeds, and otherwise roll back. In their finally blocks they
 * restore the mode read on entry before releasing the connection. The SQL paths log failures and
 * rethrow them as HorizonException with a message from getErrorMessage, while updateBlob and
 * updateClob swallow exceptions and return false.
 */
package com.evtetec.db.access.def;

import com.evtetec.db.DBConfigInfoHelper;
import com.evtetec.db.access.IExeUpdate;
import com.evtetec.db.xconnection.InvalidIdentifierException;
import com.evtetec.db.xlob.XlobProcessor;
import com.evtetec.exception.HorizonException;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用jdbc中Statement, PreparedStatement，执行Update操作. <br>
 */

public class ExeUpdate extends ExeBase implements IExeUpdate
{
	private static Logger logger = LoggerFactory.getLogger(ExeUpdate.class);

	/**
	 * 执行数据库多个批量更新操作，需要事务控制.
	 * <p>
	 * mapSqlParameters中每个键为一条SQL语句，值为该语句的参数：<br>
	 * (1) 参数组的List，其中每个元素为一组参数（List），每组参数加入一次批处理；<br>
	 * (2) 一组参数（List），加入一次批处理；<br>
	 * (3) null或空，无参数加入一次批处理。<br>
	 * 每条SQL语句各自执行批处理，全部成功后统一提交，否则回滚。
	 * 
	 * @param dbIdentifier
	 *            数据库标识，如：ipm, billing...
	 * @param mapSqlParameters
	 *            每条update语句，及其SQL语句中的参数组
	 * @return true，执行SQL update成功
	 * @throws HorizonException
	 *             执行失败时抛出，包含最后执行的SQL及全部SQL和参数
	 */
	public boolean executeMultiUpdate(String dbIdentifier, Map mapSqlParameters)
	{
		// Becomes true only after commit succeeds; the finally block reads it to decide whether to
		// roll back.
		boolean flag = false;

		String sql = null;
		List lstParameters = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		// Starts as true so that, if reading the mode fails after a connection is obtained, the
		// finally block still has a value to restore.
		boolean autoCommit = true; // 当前连接的自动提交状态，默认为true
		try
		{
			conn = getConnection(dbIdentifier);
			autoCommit = conn.getAutoCommit();
			// With auto-commit off, every batch below joins one transaction that only the later
			// commit or rollback ends.
			conn.setAutoCommit(false); // 事务提交

			// Statements run in the map's iteration order: a LinkedHashMap keeps insertion order,
			// but a HashMap gives no fixed order.
			Iterator it = mapSqlParameters.keySet().iterator();
			while (it.hasNext())
			{
				sql = (String) it.next();
				// The parameters are looked up with the original key, because the next line
				// replaces sql with its parsed text.
				List rowsParameters = (List) mapSqlParameters.get(sql);

				sql = parseHzSql(dbIdentifier, sql);
				pstmt = conn.prepareStatement(sql);
				if (rowsParameters != null && !rowsParameters.isEmpty())
				{
					Object obj = rowsParameters.get(0);
					// The first element decides the shape for the whole value. Given
					// [[1,"a"],[2,"b"]], every element must be a List and two batch entries are
					// added. Given [1,"a"], the whole list is one row and one entry is added.
					if (obj instanceof List)
					{
						int len = rowsParameters.size();
						for (int i = 0; i < len; i++)
						{
							lstParameters = (List) rowsParameters.get(i);

							// Unlike update, a placeholder mismatch here throws, which aborts and
							// rolls back the whole transaction.
							boolean isSameNumber = checkQuestionNumber(sql, lstParameters);
							if (!isSameNumber)
							{
								throw new SQLException("Not compared SQL and parameter's number.\r" + "Parameter number: " + lstParameters.size() + ", SQL: " + sql);
							}

							setParameters(pstmt, lstParameters);
							pstmt.addBatch();
						}// End-for
					} else
					{
						setParameters(pstmt, rowsParameters);
						pstmt.addBatch();
					}
				} else
				{
					// A null or empty value still adds one batch entry, in a way that depends on
					// the database type.
					addBatchByType(dbIdentifier, sql, pstmt);

				}// End-if

				// Each statement's batch runs and its statement is released before the next key is
				// prepared; the null connection argument keeps the shared connection open for the
				// remaining statements.
				pstmt.executeBatch();
				releaseDbResource(null, pstmt);
			}// End-while
			conn.commit();
			flag = true;
		} catch (Exception ex)
		{
			// 异常处理：最后执行的SQL和SQL的全部信息
			logger.error(ex.getMessage());
			ex.printStackTrace();
			// sql and lstParameters still hold the last statement and parameter row reached, so
			// the message names the point of failure first and then lists the whole map.
			String msg = getErrorMessage(sql, lstParameters, mapSqlParameters, dbIdentifier);
			logger.error(msg);
			throw new HorizonException(msg, ex);
		} finally
		{
			if (conn != null)
			{
				// flag is still false only when an exception came before commit, so everything
				// batched so far is undone.
				if (!flag)
				{
					rollback(conn);
				}

				try
				{
					conn.setAutoCommit(autoCommit); // 当前连接的自动提交状态, 释放资源
				} catch (SQLException e)
				{
					logger.error("设置数据库连接的自动提交状态失败。异常信息：" + e.getMessage());
				}
				// pstmt may still be open here if the failure happened partway through the loop.
				releaseDbResource(conn, pstmt);
			}
		}

		return flag;
	}

	/**
	 * 以sql类型做不同的addBatch
	 * 
	 * @param dbIdentifier
	 * @param sql
	 * @param pstmt
	 * @throws InvalidIdentifierException
	 * @throws SQLException
	 */
	private void addBatchByType(String dbIdentifier, String sql, PreparedStatement pstmt) throws InvalidIdentifierException, SQLException
	{
		String dbType = DBConfigInfoHelper.getDatabaseType(dbIdentifier);
		// Normalising the type lets values such as " dm" or "D M" match "DM".
		dbType = dbType.trim().replaceAll(" ", "").toUpperCase();

		// 达梦数据库addBatch带sql，其余数据库，addBatch都不带sql
		if ("DM".equals(dbType))
		{
			// For DM the SQL text is passed to addBatch(String); other databases use plain
			// addBatch, which adds the current parameter set.
			pstmt.addBatch(sql);
		} else
		{
			pstmt.addBatch();
		}

	}

	/**
	 * 执行数据库 多个更新操作，需要事务控制
	 * <p>
	 * mapSqlParameters中每个键为一条SQL语句，值为该语句的参数（可为null）。
	 * 逐条执行，全部成功后提交，否则回滚。
	 * 
	 * @param dbIdentifier
	 *            数据库标识，如：ipm, billing...
	 * @param mapSqlParameters
	 *            一个或多个SQL语句和参数
	 * @return true, 更新成功; false, 更新失败
	 * @throws HorizonException
	 *             执行产生异常时抛出
	 */
	public boolean executeUpdate(String dbIdentifier, Map mapSqlParameters)
	{
		boolean flag = false;
		Connection conn = null;
		boolean autoCommit = true;// 数据库连接的自动提交状态，默认为true

		String sql = null;
		List lstParameters = null;
		try
		{
			conn = getConnection(dbIdentifier);
			autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false); // 事务提交

			Iterator it = mapSqlParameters.keySet().iterator();
			while (it.hasNext())
			{
				sql = (String) it.next();
				lstParameters = (List) mapSqlParameters.get(sql);
				sql = parseHzSql(dbIdentifier, sql);

				// update either returns true or throws, so flag stays false only when the map is
				// empty. In that case nothing is committed, the finally block rolls back, and the
				// method returns false.
				flag = update(conn, sql, lstParameters);
				if (!flag)
				{
					break; // 结束
				}
			}
			if (flag)
			{
				conn.commit(); // 提交事务
			}
		} catch (Exception ex)
		{
			// Reset so the finally block rolls back statements that already ran successfully in
			// this transaction.
			flag = false; // 如有产生异常，执行回滚
			logger.error(ex.getMessage());
			ex.printStackTrace();
			// Only the failing statement and its parameters are reported, not the whole map.
			String msg = getErrorMessage(sql, lstParameters);
			logger.error(msg);
			throw new HorizonException(msg, ex);
		} finally
		{
			if (conn != null)
			{
				if (!flag)
				{
					rollback(conn);
				}

				try
				{
					conn.setAutoCommit(autoCommit); // 释放资源
				} catch (SQLException e)
				{
					logger.error("设置数据库连接的自动提交状态失败。异常信息：" + e.getMessage());
				}
				releaseDbResource(conn);
			}
		}

		return flag;
	}

	/**
	 * 执行更新数据库数据的操作(包括:UPDATE，DELETE，INSERT和DDL)，以List形式传入SQL参数. <br>
	 * 
	 * @param dbIdentifier
	 *            数据库标识，如：ipm, billing...
	 * @param sql
	 *            UPDATE，DELETE，INSERT和DDL
	 * @param lstParameters
	 *            SQL语句中的参数，可以为null
	 * @return true, 执行成功
	 * @throws HorizonException
	 *             执行产生异常时抛出
	 */
	public boolean executeUpdate(String dbIdentifier, String sql, List lstParameters)
	{
		boolean flag = false;
		Connection conn = null;
		try
		{
			sql = parseHzSql(dbIdentifier, sql);
			conn = getConnection(dbIdentifier);

			// Auto-commit is not changed here, so the statement is committed or not according to
			// the connection's current mode.
			flag = update(conn, sql, lstParameters);
		} catch (Exception ex)
		{
			logger.error(ex.getMessage());
			ex.printStackTrace();
			String msg = getErrorMessage(sql, lstParameters);
			logger.error(msg);
			throw new HorizonException(msg, ex);
		} finally
		{
			releaseDbResource(conn); // 释放资源
		}
		putLoggedSqlMapBySqlAndParameters(sql, lstParameters);

		return flag;
	}

	/**
	 * 更新数据库, 在事务处理机制中。
	 * 
	 * @param conn
	 *            事务控制的数据库连接
	 * @param sql
	 *            SQL语句
	 * @param lstParameters
	 *            SQL语句中的参数
	 * @return 执行成功返回true；执行SQL产生异常时抛出HorizonException
	 */
	private boolean update(Connection conn, String sql, List lstParameters) throws SQLException
	{
		boolean isSameNumber = checkQuestionNumber(sql, lstParameters);
		if (!isSameNumber)
		{
			// A mismatch is only logged at debug level, and the statement is still prepared and
			// run.
			logger.debug(" SQL: Not compared SQL and parameters's number.");
		}

		boolean flag = false;
		PreparedStatement pstmt = null;
		try
		{
			pstmt = conn.prepareStatement(sql);

			// 设置SQL参数
			setParameters(pstmt, lstParameters);
			// The affected-row count is ignored: a statement that matches zero rows still produces
			// true.
			pstmt.executeUpdate();

			flag = true;
		} catch (SQLException ex)
		{
			logger.error(ex.getMessage());
			ex.printStackTrace();
			String msg = getErrorMessage(sql, lstParameters);
			logger.error(msg);
			// The finally block below closes the statement before this exception leaves the
			// method.
			throw new HorizonException(msg, ex);
		} finally
		{
			if (pstmt != null)
			{
				pstmt.close();
			}
		}

		return flag;
	}

	/**
	 * 更新blob字段
	 * 
	 * @param dbIdentifier
	 *            数据库标识
	 * @param tableName
	 *            表名
	 * @param columnName
	 *            blob的列名
	 * @param inputStream
	 *            blob
	 * @param idValue
	 *            记录的ID值
	 * @return true,更新成功;false,更新失败
	 */
	public boolean updateBlob(String dbIdentifier, String tableName, String columnName, InputStream inputStream, String idValue)
	{
		boolean flag = false;
		Connection conn = null;
		boolean autoCommit = true; // 数据库连接的自动提交状态，默认为true
		try
		{
			conn = getConnection(dbIdentifier);
			autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false); // 事务提交

			XlobProcessor xlobPro = getLobProcessorClass(dbIdentifier);
			// The database-specific LOB processor performs the write on this connection, and
			// commit happens only when it returns true.
			flag = xlobPro.updateBlob(conn, tableName, columnName, inputStream, idValue);
			if (flag)
			{
				conn.commit(); // 提交事务
			}
		} catch (SQLException e)
		{
			// Exceptions are swallowed, so a failure reaches the caller as false after the
			// rollback in finally.
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (conn != null)
			{
				if (!flag)
				{
					rollback(conn);
				}
				try
				{
					conn.setAutoCommit(autoCommit); // 释放资源
				} catch (SQLException e)
				{
					logger.error("设置数据库连接的自动提交状态失败。异常信息：" + e.getMessage());
				}
				releaseDbResource(conn);
			}
		}

		return flag;
	}

	/**
	 * 更新clob字段
	 * 
	 * @param dbIdentifier
	 *            数据库标识
	 * @param tableName
	 *            表名
	 * @param columnName
	 *            clob的列名
	 * @param lstParameters
	 *            更新clob所需的参数
	 * @return true,更新成功;false,更新失败
	 */
	public boolean updateClob(String dbIdentifier, String tableName, String columnName, List lstParameters)
	{
		boolean flag = false;
		Connection conn = null;
		boolean autoCommit = true;
		try
		{
			conn = getConnection(dbIdentifier);
			autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false); // 事务提交

			XlobProcessor xlobPro = getLobProcessorClass(dbIdentifier);
			// Same transaction pattern as updateBlob: commit only on true, otherwise roll back.
			flag = xlobPro.updateClob(conn, tableName, columnName, lstParameters);

			if (flag)
			{
				conn.commit(); // 提交事务
			}
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (conn != null)
			{
				if (!flag)
				{
					rollback(conn);
				}

				try
				{
					conn.setAutoCommit(autoCommit);
				} catch (SQLException e)
				{
					logger.error("设置数据库连接的自动提交状态失败。异常信息：" + e.getMessage());
				}
				releaseDbResource(conn);
			}
		}

		return flag;
	}

	/**
	 * 事务处理时,回滚数据库.
	 * 
	 * @param conn
	 *            事务控制的数据库连接
	 */
	private void rollback(Connection conn)
	{
		if (conn != null)
		{
			try
			{
				// Rollback failures are logged and not rethrown, so the caller's finally block can
				// still restore auto-commit and release the connection.
				conn.rollback();
			} catch (SQLException sqlEx)
			{
				logger.error(sqlEx.getMessage());
				sqlEx.printStackTrace();
			} catch (Exception ex)
			{
				logger.error(ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 根据SQL语句和参数，构造只存一个值的Map数据集.
	 * 
	 * @param sql
	 *            SQL语句
	 * @param lstParameters
	 *            SQL参数
	 */
	private void putLoggedSqlMapBySqlAndParameters(String sql, List lstParameters)
	{
		LinkedHashMap mapSqlParameters = new LinkedHashMap(1);
		mapSqlParameters.put(sql, lstParameters);
	}

	/**
	 * 获取更新异常信息
	 * 
	 * @param sql
	 *            SQL语句
	 * @param lstParameters
	 *            SQL参数
	 * @return 异常信息
	 */
	private String getErrorMessage(String sql, List lstParameters)
	{
		// A null map makes the message stop after the single statement and its parameters.
		return getErrorMessage(sql, lstParameters, null, null);
	}

	/**
	 * 获取Exception异常信息
	 * 
	 * @param sql
	 *            SQL语句
	 * @param lstParameters
	 *            SQL参数
	 * @param mapSqlParameters
	 *            所有SQL语句和SQL参数
	 * @param dbIdentifier
	 *            数据库标识，如：HzIpm
	 * @return 异常信息
	 */
	private String getErrorMessage(String sql, List lstParameters, Map mapSqlParameters, String dbIdentifier)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("执行SQL语句时发生异常 [Occured exception when execute the sql]");

		String enter = "\n\r";
		if (sql != null)
		{
			sb.append(enter).append("   SQL语句: ").append(sql);
		}
		if (lstParameters != null && lstParameters.size() > 0)
		{
			sb.append(enter).append("   SQL参数:");
			zuheSqlParameter(sb, lstParameters);
		}

		// Callers without the full map get only the last-statement section.
		if (mapSqlParameters == null)
		{
			return sb.toString();
		}

		sb.append(enter).append("以上是最后执行的SQL及SQL参数；以下是全部的SQL及SQL参数:");
		sb.append(enter).append("----- SQL & Parmeters -----[START]");
		// Statements are numbered from 1 in the map's iteration order, and parameter rows within
		// each statement are numbered (1), (2) and so on.
		int sqlIndex = 1;
		Iterator it = mapSqlParameters.keySet().iterator();
		while (it.hasNext())
		{
			sql = (String) it.next();
			List rowsParameters = (List) mapSqlParameters.get(sql);

			sb.append(enter).append(sqlIndex).append(". SQL语句: ").append(sql);
			sqlIndex++;

			if (rowsParameters != null && !rowsParameters.isEmpty())
			{
				// The first element is checked in the same way as in executeMultiUpdate, so the
				// report mirrors how rows were batched.
				Object obj = rowsParameters.get(0);
				if (obj instanceof List)
				{
					int len = rowsParameters.size();
					for (int i = 0; i < len; i++)
					{
						sb.append(enter).append("    ").append("(").append(i + 1).append(") SQL参数:");
						lstParameters = (List) rowsParameters.get(i);

						zuheSqlParameter(sb, lstParameters);
					}
				} else
				{
					sb.append(enter).append("    (1) SQL参数:");
					zuheSqlParameter(sb, rowsParameters);
				}
			} else
			{
				sb.append(enter).append("    没有SQL参数。");
			}
		}// End-while
		sb.append(enter).append("----- SQL & Parmeters -----[ END ]");
		return sb.toString();
	}

	/**
	 * 组合SQL参数, 用于异常信息
	 * 
	 * @param stringBuffer
	 *            StringBuffer
	 * @param lstParameters
	 *            SQL参数
	 */
	private void zuheSqlParameter(StringBuffer stringBuffer, List lstParameters)
	{
		if (lstParameters != null && !lstParameters.isEmpty())
		{
			String splitor = " , ";
			// For ["a", 5] this appends " { a , 5 }". A null or empty list appends the
			// no-parameters note instead.
			stringBuffer.append(" { ").append(lstParameters.get(0));
			int len = lstParameters.size();
			for (int i = 1; i < len; i++)
			{
				stringBuffer.append(splitor).append(lstParameters.get(i));
			}
			stringBuffer.append(" }");
		} else
		{
			stringBuffer.append("没有SQL参数。");
		}
	}
}
