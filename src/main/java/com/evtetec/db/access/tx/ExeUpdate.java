/*
 * Runs data-changing statements on connections chosen by a database identifier, and delegates BLOB
 * and CLOB writes to that identifier's XlobProcessor. Statements arrive either singly or as a map
 * from SQL text to parameters, and each SQL is first rewritten with parseHzSql. The map forms run
 * every entry on one connection in the map's iteration order: executeMultiUpdate batches each
 * entry, and executeUpdate runs entries one by one through update. Failures in these paths are
 * logged and rethrown as HorizonException, whose message getErrorMessage builds from the SQL and
 * parameters. The LOB methods instead print the error and return false.
 */
package com.evtetec.db.access.tx;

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

public class ExeUpdate extends ExeBase implements IExeUpdate
{
	/**
	 * Logger for this class
	 */
	private static Logger logger = LoggerFactory.getLogger(ExeUpdate.class);

	/**
	 * @see com.evtetec.db.access.IExeUpdate#executeMultiUpdate(java.lang.String,
	 *      java.util.Map)
	 */
	public boolean executeMultiUpdate(String dbIdentifier, Map mapSqlParameters)
	{
		// Returns true or throws, because every failure ends in a HorizonException. An empty map
		// skips the loop and still returns true.
		boolean flag = false;
		// sql and lstParameters are declared outside the try so the catch can name the statement
		// and parameter row being handled when the failure happened.
		String sql = null;
		List lstParameters = null;
		Connection conn = null;
		PreparedStatement pstmt = null;

		try
		{
			conn = getConnection(dbIdentifier);

			for (Iterator it = mapSqlParameters.keySet().iterator(); it.hasNext();)
			{
				sql = (String) it.next();
				List rowsParameters = (List) mapSqlParameters.get(sql);

				sql = parseHzSql(dbIdentifier, sql);

				pstmt = conn.prepareStatement(sql);

				// Each entry accepts three shapes, and the first element alone decides: null or
				// empty adds one batch entry with no parameters; a list whose first element is a
				// List is a list of rows, each bound and batched; any other list is a single row.
				// For example [[1,'a'],[2,'b']] adds two batch entries and [1,'a'] adds one.
				if ((rowsParameters == null) || rowsParameters.isEmpty())
				{
					// 没有SQL语句参数

					addBatchByType(dbIdentifier, sql, pstmt);
				}
				else
				{
					Object obj = rowsParameters.get(0);

					if (obj instanceof List)
					{
						// 有SQL语句参数

						int len = rowsParameters.size();

						for (int i = 0; i < len; i++)
						{
							lstParameters = (List) rowsParameters.get(i);

							// 判断SQL语句的参数个数与给的参数列表元素个数是否一致
							boolean isSameNumber = checkQuestionNumber(sql, lstParameters);

							// Unlike update, a mismatch between placeholders and parameters here
							// aborts the whole call before this entry's batch executes.
							if (!isSameNumber)
							{
								throw new SQLException("Not compared SQL and parameter's number.\rParameter number: "
										+ lstParameters.size() + ", SQL: " + sql);
							}

							setParameters(pstmt, lstParameters);

							pstmt.addBatch();
						}
					}
					else
					{
						// 设置参数
						setParameters(pstmt, rowsParameters);

						pstmt.addBatch();
					}
				}

				// 执行批量更新
				pstmt.executeBatch();

				// Each entry's statement is released before the loop prepares the next one.
				releaseDbResource(null, pstmt);
			}

			flag = true;
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage());
			ex.printStackTrace();

			// 处理异常机制
			String msg = getErrorMessage(sql, lstParameters, mapSqlParameters, dbIdentifier);
			logger.error(msg);

			// The whole map is passed, so the message lists every statement and parameter row, not
			// only the one that failed.
			throw new HorizonException(msg, ex);
		}
		finally
		{
			releaseDbResource(conn, pstmt);
		}

		return flag;
	}

	/**
	 * 按连接的数据库类型添加批量SQL
	 * @param dbIdentifier
	 * @param sql
	 * @param pstmt
	 * @throws InvalidIdentifierException
	 * @throws SQLException
	 */
	private void addBatchByType(String dbIdentifier, String sql, PreparedStatement pstmt)
			throws InvalidIdentifierException, SQLException
	{
		// The type string is trimmed, stripped of spaces and upper-cased, so ' d m ' matches 'DM'.
		// For that type the SQL text itself is added to the batch; otherwise the prepared
		// statement is added with no bound parameters.
		String dbType = DBConfigInfoHelper.getDatabaseType(dbIdentifier);
		dbType = dbType.trim().replaceAll(" ", "").toUpperCase();
		
		if("DM".equals(dbType))
		{
			pstmt.addBatch(sql);
		}
		else
		{
			pstmt.addBatch();
		}
	}

	/**
	 * @see com.evtetec.db.access.IExeUpdate#executeUpdate(java.lang.String,
	 *      java.util.Map)
	 */
	public boolean executeUpdate(String dbIdentifier, Map mapSqlParameters)
	{
		boolean flag = false;
		Connection conn = null;
		String sql = null;
		List lstParameters = null;

		try
		{
			conn = getConnection(dbIdentifier);

			// Entries run on one connection in the map's iteration order, so the map type decides
			// the order of dependent statements.
			for (Iterator it = mapSqlParameters.keySet().iterator(); it.hasNext();)
			{
				sql = (String) it.next();
				// 取SQL参数
				lstParameters = (List) mapSqlParameters.get(sql);

				sql = parseHzSql(dbIdentifier, sql);

				flag = update(conn, sql, lstParameters);

				// update returns true or throws, so in practice the loop ends when the map is
				// exhausted. An empty map leaves flag false, whereas executeMultiUpdate returns
				// true for the same input.
				if (!flag)
				{
					break;
				}
			}
		}
		catch (Exception ex)
		{
			flag = false;

			logger.error(ex.getMessage());
			ex.printStackTrace();

			String msg = getErrorMessage(sql, lstParameters);
			logger.error(msg);

			// A HorizonException thrown inside update is caught here as well and wrapped again
			// with a message built from the same SQL and parameters.
			throw new HorizonException(msg, ex);
		}
		finally
		{
			releaseDbResource(conn);
		}

		return flag;
	}

	/**
	 * 单个SQL语句执行更新
	 * @see com.evtetec.db.access.IExeUpdate#executeUpdate(java.lang.String,
	 *      java.lang.String, java.util.List)
	 */
	public boolean executeUpdate(String dbIdentifier, String sql, List lstParameters)
	{
		boolean flag = false;
		Connection conn = null;

		try
		{

			// Here the rewrite runs before getConnection, while both map-based methods obtain the
			// connection first.
			sql = parseHzSql(dbIdentifier, sql);
			conn = getConnection(dbIdentifier);

			flag = update(conn, sql, lstParameters);
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage());
			ex.printStackTrace();

			String msg = getErrorMessage(sql, lstParameters);
			logger.error(msg);

			throw new HorizonException(msg, ex);
		}
		finally
		{
			releaseDbResource(conn);
		}

		putLoggedSqlMapBySqlAndParameters(sql, lstParameters);

		return flag;
	}

	/**
	 * 执行更新数据库
	 * @param conn
	 *            数据库连接对象
	 * @param sql
	 *            SQL 语句
	 * @param lstParameters
	 *            SQL语句的参数列表
	 * @return 是否成功
	 * @throws SQLException
	 */
	private boolean update(Connection conn, String sql, List lstParameters) throws SQLException
	{
		// A count mismatch is only logged at debug level; the statement still runs, and the driver
		// decides whether the binding is accepted.
		boolean isSameNumber = checkQuestionNumber(sql, lstParameters);

		if (!isSameNumber)
		{
			logger.debug(" SQL: Not compared SQL and parameters's number.");
		}

		boolean flag = false;

		PreparedStatement pstmt = null;

		try
		{
			pstmt = conn.prepareStatement(sql);

			setParameters(pstmt, lstParameters);

			pstmt.executeUpdate();

			flag = true;
		}
		catch (SQLException ex)
		{
			logger.error(ex.getMessage());
			ex.printStackTrace();

			String msg = getErrorMessage(sql, lstParameters);
			logger.error(msg);

			throw new HorizonException(msg, ex);
		}
		finally
		{
			// Only the statement is released, because the caller owns the connection and may run
			// further statements on it.
			releaseDbResource(null, pstmt);
		}

		return flag;
	}

	/**
	 * @see com.evtetec.db.access.IExeUpdate#updateBlob(java.lang.String,
	 *      java.lang.String, java.lang.String, java.io.InputStream,
	 *      java.lang.String)
	 */
	public boolean updateBlob(String dbIdentifier, String tableName,
			String columnName, InputStream inputStream, String idValue)
	{
		boolean flag = false;

		Connection conn = null;

		try
		{
			conn = getConnection(dbIdentifier);

			// Errors from the lookup or from the processor are printed, not rethrown, so false is
			// the caller's only failure signal.
			XlobProcessor xlobPro = getLobProcessorClass(dbIdentifier);

			flag = xlobPro.updateBlob(conn, tableName, columnName, inputStream,
					idValue);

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
			releaseDbResource(conn);
		}

		return flag;
	}

	/**
	 * @see com.evtetec.db.access.IExeUpdate#updateClob(java.lang.String,
	 *      java.lang.String, java.lang.String, java.util.List)
	 */
	public boolean updateClob(String dbIdentifier, String tableName,
			String columnName, List lstParameters)
	{
		boolean flag = false;

		Connection conn = null;

		try
		{
			conn = getConnection(dbIdentifier);
			XlobProcessor xlobPro = getLobProcessorClass(dbIdentifier);
			// Same contract as updateBlob: the processor's boolean is returned, and any exception
			// yields false.
			flag = xlobPro.updateClob(conn, tableName, columnName, lstParameters);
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
			releaseDbResource(conn);
		}

		return flag;
	}

	/**
	 * 把指定的SQL语句和SQL语句参数放入Map中
	 * @param sql
	 *            SQL语句
	 * @param lstParameters
	 *            SQL语句参数
	 */
	private void putLoggedSqlMapBySqlAndParameters(String sql, List lstParameters)
	{
		LinkedHashMap mapSqlParameters = new LinkedHashMap(1);
		mapSqlParameters.put(sql, lstParameters);
	}

	/**
	 * 获取错误消息，包含最后一个Sql语句及其参数
	 * @param sql
	 *            最后一个SQL语句
	 * @param lstParameters
	 *            最后一个SQL语句的参数
	 * @return String 错误消息
	 */
	private String getErrorMessage(String sql, List lstParameters)
	{
		// A null map makes the four-argument version stop after the last statement and its
		// parameters.
		return getErrorMessage(sql, lstParameters, null, null);
	}

	/**
	 * 获取错误消息，包含所有的Sql语句及其参数
	 * @param sql
	 *            最后一个SQL语句
	 * @param lstParameters
	 *            最后一个SQL语句的参数
	 * @param mapSqlParameters
	 *            SQL语句和参数的Map
	 * @param dbIdentifier
	 *            数据库标识
	 * @return String 错误消息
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

		if ((lstParameters != null) && (lstParameters.size() > 0))
		{
			sb.append(enter).append("   SQL参数:");

			zuheSqlParameter(sb, lstParameters);
		}

		if (mapSqlParameters == null)
		{
			return sb.toString();
		}

		// With a map, every entry follows, numbered from 1, and its parameter rows are numbered
		// (1), (2), ... by the same list-of-rows rule as executeMultiUpdate. An entry with
		// [[1],[2]] therefore yields two parameter lines.
		sb.append(enter).append("以上是最后执行的SQL及SQL参数；以下是全部的SQL及SQL参数:");
		sb.append(enter).append("----- SQL & Parmeters -----[START]");

		int sqlIndex = 1;
		for (Iterator it = mapSqlParameters.keySet().iterator(); it.hasNext();)
		{
			sql = (String) it.next();
			// 取SQL参数
			List rowsParameters = (List) mapSqlParameters.get(sql);

			sb.append(enter).append(sqlIndex).append(". SQL语句: ").append(sql);
			sqlIndex++;

			if ((rowsParameters == null) || rowsParameters.isEmpty())
			{
				// 没有SQL语句参数

				sb.append(enter).append("    没有SQL参数。");
			}
			else
			{
				Object obj = rowsParameters.get(0);

				if (obj instanceof List)
				{
					// 有SQL语句参数

					int len = rowsParameters.size();

					for (int i = 0; i < len; i++)
					{
						sb.append(enter).append("    (").append(i + 1).append(") SQL参数:");

						lstParameters = (List) rowsParameters.get(i);

						zuheSqlParameter(sb, lstParameters);
					}
				}
				else
				{
					sb.append(enter).append("    (1) SQL参数:");

					// 组合参数
					zuheSqlParameter(sb, rowsParameters);
				}
			}
		}

		sb.append(enter).append("----- SQL & Parmeters -----[ END ]");

		return sb.toString();
	}

	/**
	 * 组合SQL语句的参数
	 * @param stringBuffer
	 *            存放参数的字符串缓冲区
	 * @param lstParameters
	 *            存放SQL参数的List
	 */
	private void zuheSqlParameter(StringBuffer stringBuffer, List lstParameters)
	{
		if ((lstParameters != null) && !lstParameters.isEmpty())
		{
			String splitor = " , ";

			// Example: [1, 'a'] appends ' { 1 , a }'. A null or empty list appends only the
			// no-parameters text.
			stringBuffer.append(" { ").append(lstParameters.get(0));

			int len = lstParameters.size();
			for (int i = 1; i < len; i++)
			{
				stringBuffer.append(splitor).append(lstParameters.get(i));
			}
			stringBuffer.append(" }");
		}
		else
		{
			stringBuffer.append("没有SQL参数。");
		}
	}

}
