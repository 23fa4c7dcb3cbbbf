package com.evtetec.db.access.def;

import com.evtetec.db.access.IExeQueryForUpdate;
import com.evtetec.db.resultset.ResultSetProcessor;
import com.evtetec.db.resultset.ResultSetProcessorImpl4List;
import com.evtetec.db.resultset.ResultSetProcessorImpl4Map;
import com.evtetec.db.resultset.ResultSetProcessorImpl4Object;
import com.evtetec.db.xconnection.InvalidIdentifierException;
import com.evtetec.db.xlob.XlobProcessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用Query，同时为后面进行Update而Statement. 如：SELECT......FOR UPDATE，ExQueryForUpdate<br>
 */
public class ExeQueryForUpdate extends ExeBase implements IExeQueryForUpdate
{
	public static final String CONN_KEY = "CONNECT"; // 数据库连接的KEY
	public static final String COMMIT_TYPE = "AUTOCOMMIT"; // 提交类型的KEY
	public static final String RESULT_LIST = "RESULTLIST"; // ResultSet结果KEY

	private static Logger logger = LoggerFactory.getLogger(ExeQueryForUpdate.class);

	// ResultSet转换器. 结果数据集，如：null, 1, null, 2...
	private ResultSetProcessor rsProcessor4List = new ResultSetProcessorImpl4List();

	// ResultSet转换器. 结果数据集，如：id:1, name:a...; id:2, name: b...
	private ResultSetProcessor rsProcessor4Map = new ResultSetProcessorImpl4Map();

	// ResultSet转换器. 结果数据集，即List, 其中是动态DataObject的子类的对象
	private ResultSetProcessorImpl4Object rsProcessor4Object = new ResultSetProcessorImpl4Object();

	/**
	 * 获取多个结果的数据集，以List形式返回
	 * 
	 * @param strSQL
	 *            SQL
	 * @param lstCondition
	 *            SQL语句中的参数
	 * @return 结果数据集，Map; 以下键值： <br>
	 *         key: RESULT_LIST 结果数据集，List；ResultSet转换为List, 如：null, 1, null, 2...<br>
	 *         key: CONN_KEY 事务控制的数据库连接, 需要自己关闭Connection, close(conn); <br>
	 *         key: COMMIT_TYPE 事务控制的提交类型, conn.setAutoCommit(); <br>
	 */
	public Map getMultiList(String dbIdentifier, String strSQL, List lstCondition)
	{
		return executeQueryForUpdate(dbIdentifier, strSQL, lstCondition, rsProcessor4List);
	}

	/**
	 * 获取多个结果的数据集，以List形式返回
	 * 
	 * @param strSQL
	 *            SQL
	 * @param lstConditions
	 *            SQL语句中的参数
	 * @return 结果数据集，Map; 以下键值： <br>
	 *         key: RESULT_LIST 结果数据集，List；ResultSet转换为List, 如：id:1, name:a...; id:2, name: b...<br>
	 *         key: CONN_KEY 事务控制的数据库连接, 需要自己关闭Connection, close(conn); <br>
	 *         key: COMMIT_TYPE 事务控制的提交类型, conn.setAutoCommit(); <br>
	 */
	public Map getMultiMap(String dbIdentifier, String strSQL, List lstConditions)
	{
		return executeQueryForUpdate(dbIdentifier, strSQL, lstConditions, rsProcessor4Map);
	}

	/**
	 * 获取多个结果的数据集，以List形式返回
	 * 
	 * @param strSQL
	 *            SQL
	 * @param lstConditions
	 *            SQL语句中的参数
	 * @return 结果数据集，Map; 以下键值： <br>
	 *         key: RESULT_LIST 结果数据集，List, List中是动态代理的DataObject子类的对象<br>
	 *         key: CONN_KEY 事务控制的数据库连接, 需要自己关闭Connection, close(conn); <br>
	 *         key: COMMIT_TYPE 事务控制的提交类型, conn.setAutoCommit(); <br>
	 */
	public Map getMultiObject(String dbIdentifier, String strSQL, List lstConditions, Class dataObjectClass)
	{
		// Set on the instance-level processor before the query runs, because the same processor
		// object serves every getMultiObject call on this instance.
		rsProcessor4Object.setDataObjectClass(dataObjectClass);
		return executeQueryForUpdate(dbIdentifier, strSQL, lstConditions, rsProcessor4Object);
	}

	/**
	 * 执行SQL查询，同时为后面进行Update而Statement. 如：SELECT......FOR UPDATE
	 * 
	 * @param dbIdentifier
	 *            数据库标识，如：HzIpm
	 * @param strSQL
	 *            SQL语句
	 * @param lstConditions
	 *            SQL语句中的参数，可为null
	 * @param resultSetProcessor
	 *            ResultSet转换器
	 * @return 以下键值： <br>
	 *         key: RESULT_LIST 结果数据集，转换为List，如：null, 1, null, 2...; id:2, name: b... <br>
	 *         key: CONN_KEY 事务控制的数据库连接, 需要自己关闭Connection, close(conn); <br>
	 *         key: COMMIT_TYPE 事务控制的提交类型, conn.setAutoCommit(); <br>
	 */
	protected Map executeQueryForUpdate(String dbIdentifier, String strSQL, List lstConditions, ResultSetProcessor resultSetProcessor)
	{
		// Failures are never thrown: every exception is logged and swallowed, so a caller detects
		// failure by RESULT_LIST being absent from the returned map.
		Map result = new HashMap();
		// A mismatch between placeholder and parameter counts is only logged at debug level;
		// execution still goes on.
		boolean isSameNumber = checkQuestionNumber(strSQL, lstConditions);
		if (!isSameNumber && logger.isDebugEnabled())
		{
			logger.debug("Not compared SQL and parameters's number.");
		}
		List rsLst = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try
		{
			strSQL = parseHzSql(dbIdentifier, strSQL);

			conn = getConnection(dbIdentifier);
			// Read before autocommit is switched off, so COMMIT_TYPE holds the caller's original
			// mode for restoring it later.
			boolean autoComm = conn.getAutoCommit();
			// On success the connection stays open with autocommit off, keeping the selected rows
			// locked; committing, restoring COMMIT_TYPE and closing it are left to the caller.
			result.put(CONN_KEY, conn);
			result.put(COMMIT_TYPE, autoComm);
			// 加锁, 事务控制
			conn.setAutoCommit(false);
			
			pstmt = conn.prepareStatement(strSQL);
			if (pstmt == null)
			{
				logger.error("The 'pstmt' PreparedStatement is null.");
			}
			// 设置SQL参数
			setParameters(pstmt, lstConditions);
			rs = pstmt.executeQuery();
			// Only CLOB columns route through the database-specific lob processor; every other
			// column type uses the plain conversion.
			if (existedXlob(rs))
			{
				XlobProcessor xlobProcessor = getLobProcessorClass(dbIdentifier);
				rsLst = resultSetProcessor.getResultSet(rs, xlobProcessor);
			} else
			{
				rsLst = resultSetProcessor.getResultSet(rs);
			}
			result.put(RESULT_LIST, rsLst);
		} catch (InvalidIdentifierException e)
		{
			e.printStackTrace();
		} catch (SQLException e)
		{
			logger.error("\r产生SQL异常，sql: " + strSQL);
			e.printStackTrace();
		} catch (Exception e)
		{
			logger.error("\r产生异常，sql: " + strSQL);
			e.printStackTrace();
		} finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				} catch (SQLException sqlEx)
				{
					sqlEx.printStackTrace();
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				} catch (SQLException sqlEx)
				{
					sqlEx.printStackTrace();
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			// A null list means the conversion never finished, so the connection is released here
			// instead of being handed to the caller.
			if (rsLst == null)
			{
				releaseDbResource(conn, pstmt, rs);
				logger.error("产生异常，请根据异常信息查找原因。");
			}
		}

		return result;
	}

	/**
	 * 判断ResultSet中是否存在Xlob字段
	 * 
	 * @param rs
	 *            ResultSet
	 * @return 存在Xlob字段，返回true;
	 */
	private boolean existedXlob(ResultSet rs) throws SQLException
	{
		boolean flag = false;
		ResultSetMetaData rsmd = rs.getMetaData();
		int columnCount = rsmd.getColumnCount();
		int i = 0;
		// columnIdx always equals i + 1; a result with zero columns returns false.
		int columnIdx = 1; // jdbc的索引从1开始
		while (i < columnCount)
		{
			int columnType = rsmd.getColumnType(columnIdx);
			if (columnType == Types.CLOB)
			{
				flag = true;
				break;
			}

			i++;
			columnIdx++;
		}

		return flag;
	}

	/**
	 * 拼接查询SQL语句.
	 * 
	 * @param tableName
	 *            表名
	 * @param fieldName
	 *            字段名称（* 号表示所有字段）
	 * @param condition
	 *            条件，可以以where开始，也可以直接为条件内容
	 * @return SQL语句
	 */
	private String getCompletedSql(String tableName, String fieldName, String condition)
	{
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("select ").append(fieldName);
		sbSql.append(" from ").append(tableName);
		// Matched case-insensitively after trimming: "WHERE id=1" is appended as is, while "id=1"
		// becomes " where id=1". The condition must not be null.
		if (condition.toLowerCase().trim().startsWith("where"))
		{
			sbSql.append(" ").append(condition);
		} else
		{
			sbSql.append(" where ").append(condition);
		}
		return sbSql.toString();
	}

	/**
	 * 构造取得结果记录数的SQL语句
	 * 
	 * @param strSQL
	 * @return 记录数的SQL语句
	 */
	@SuppressWarnings("unused")
	private String getCountSQL(String strSQL)
	{
		// Whitespace is collapsed to single spaces so the " order by " pattern below, which needs
		// exactly one space on each side, also matches across tabs and line breaks.
		String strSQL2 = strSQL.replaceAll("\\s+", " ").trim();
		String regx = "select count\\s*\\(\\s*(\\*|\\w+|\\w+\\.\\*|\\w+\\.\\w+)\\s*\\)\\s+from\\s+"; // 形如：select count(*) or select count(t.col) or select count( col ) 等
		Pattern pt = Pattern.compile(regx, Pattern.CASE_INSENSITIVE);
		Matcher mc = pt.matcher(strSQL2);
		// Already a count query starting at position 0: returned unchanged, with its original
		// whitespace.
		if (mc.find() && mc.start() == 0)
		{
			return strSQL;
		}

		String reg2 = " order by ";
		Pattern ptOrderNo = Pattern.compile(reg2, Pattern.CASE_INSENSITIVE);
		Matcher mOrderNo = ptOrderNo.matcher(strSQL2);
		int indexOrderNo = -1;

		while (mOrderNo.find())
		{
			// Keeps the start of the last match; everything from there to the end is dropped.
			indexOrderNo = mOrderNo.start(); // 这里取最后一个出现order by的地方
		}
		// After trimming, position 0 cannot hold " order by ", so > 0 just means a match was
		// found; only then is the normalized text used.
		if (indexOrderNo > 0)
		{
			strSQL2 = strSQL2.substring(0, indexOrderNo);
			strSQL = strSQL2;
		}

		// Example: "select a from t  order by a" becomes "select count(*) from (select a from t)
		// a".
		StringBuffer sqlbuf = new StringBuffer(strSQL.length() + 30);
		sqlbuf.append("select count(*) from (");
		sqlbuf.append(strSQL);
		sqlbuf.append(") a");
		return sqlbuf.toString();
	}
}
