/*
 * Runs a parameterized query on the connection chosen by a database identifier and returns a map
 * that holds the connection under CONN_KEY and the converted rows under RESULT_LIST. The three
 * public getters differ only in which ResultSetProcessor turns rows into lists, maps or objects.
 * All three call executeQueryForUpdate, which rewrites the SQL with parseHzSql, binds the
 * parameters, and uses the LOB-aware conversion when a CLOB column is present. Errors are printed
 * and swallowed, so callers see a map without RESULT_LIST rather than an exception.
 */
package com.evtetec.db.access.tx;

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

public class ExeQueryForUpdate extends ExeBase implements IExeQueryForUpdate
{
	/**
	 * 列表中存储链接对象的关键字
	 */
	public static final String CONN_KEY = "CONNECT";

	/**
	 * 列表中存储事务类型的关键字
	 */
	public static final String COMMIT_TYPE = "AUTOCOMMIT";

	/**
	 * 列表中存储SQL语句执行结果列表的关键字
	 */
	public static final String RESULT_LIST = "RESULTLIST";
	
	/**
	 * Logger for this class
	 */
	private static Logger logger = LoggerFactory.getLogger(ExeQueryForUpdate.class);

	/**
	 * ResultSetProcessor
	 */
	private ResultSetProcessor rsProcessor4List = new ResultSetProcessorImpl4List();

	/**
	 * ResultSetProcessor
	 */
	private ResultSetProcessor rsProcessor4Map = new ResultSetProcessorImpl4Map();

	/**
	 * ResultSetProcessor
	 */
	private ResultSetProcessorImpl4Object rsProcessor4Object = new ResultSetProcessorImpl4Object();

	
	/**
	 * @see IExeQueryForUpdate#getMultiList(String, String, List)
	 */
	public Map getMultiList(String dbIdentifier, String strSQL, List lstCondition)
	{
		return executeQueryForUpdate(dbIdentifier, strSQL, lstCondition, rsProcessor4List);
	}
		
	/**
	 * @see IExeQueryForUpdate#getMultiMap(String, String, List)
	 */
	public Map getMultiMap(String dbIdentifier, String strSQL, List lstConditions)
	{
		return executeQueryForUpdate(dbIdentifier, strSQL, lstConditions, rsProcessor4Map);
	}

	/**
	 * @see IExeQueryForUpdate#getMultiObject(String, String, List, Class)
	 */
	public Map getMultiObject(String dbIdentifier, String strSQL, List lstConditions, Class dataObjectClass)
	{
		// The target class is stored on the processor instance held by this object, so it must be
		// set right before the query that uses it. A later getMultiObject call on the same object
		// replaces it.
		rsProcessor4Object.setDataObjectClass(dataObjectClass);
		return executeQueryForUpdate(dbIdentifier, strSQL, lstConditions, rsProcessor4Object);
	}

	/**
	 * 执行查询
	 * 
	 * @param dbIdentifier
	 *            数据库标识，该数据库标识由数据库连接管理器分配
	 * @param strSQL
	 *            查询SQL
	 * @param lstCondition
	 *            查询条件
	 * @param resultSetProcessor
	 *            ResultSetProcessor
	 * @return Map 查询结果
	 */
	protected Map executeQueryForUpdate(String dbIdentifier, String strSQL, List lstCondition,
			ResultSetProcessor resultSetProcessor)
	{
		Map result = new HashMap();
		// A mismatch between the placeholder count and the parameter list size is only logged at
		// debug level. The statement still runs, and any binding error surfaces below as an
		// SQLException.
		boolean isSameNumber = checkQuestionNumber(strSQL, lstCondition);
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
			// The connection is stored before the statement is prepared, so the caller gets
			// CONN_KEY back even when preparing or executing fails. RESULT_LIST is added only
			// after the rows have been converted.
			result.put(CONN_KEY, conn);

			pstmt = conn.prepareStatement(strSQL);
			if (pstmt == null)
			{
				logger.error("The 'pstmt' PreparedStatement is null.");
			}
			
			setParameters(pstmt, lstCondition); // 设置参数

			rs = pstmt.executeQuery();
			
			// Only column metadata is inspected here and no row is read, so the processor still
			// receives the cursor at its start.
			if(existedXlob(rs))
			{
				XlobProcessor xlobProcessor = getLobProcessorClass(dbIdentifier);
				rsLst = resultSetProcessor.getResultSet(rs, xlobProcessor); // 执行SQL
			}
			else
			{
				rsLst = resultSetProcessor.getResultSet(rs); // 执行SQL
			}
			result.put(RESULT_LIST, rsLst);
		}
		catch (InvalidIdentifierException e)
		{			
			e.printStackTrace();
		}
		catch (SQLException e)
		{
			logger.error("\r产生SQL异常，sql: " + strSQL);
			e.printStackTrace();
		}
		catch (Exception e)
		{
			logger.error("\r产生异常，sql: " + strSQL);
			e.printStackTrace();
		}
		finally
		{
			// Runs on success and failure alike. The map is then returned with whatever entries
			// were added before any exception.
			releaseDbResource(conn, pstmt, rs);
		}

		return result;
	}
	
	/**
	 * 判断结果集中是否存在CLOB字段
	 * @param rs ResultSet
	 * @return boolean
	 * @throws SQLException
	 */
	private boolean existedXlob(ResultSet rs) throws SQLException
	{
		boolean flag = false;
		
		ResultSetMetaData rsmd = rs.getMetaData();
		int columnCount = rsmd.getColumnCount();
		
		int columnType ;
		
		// JDBC numbers columns from 1, hence the separate columnIdx. The loop stops at the first
		// CLOB, and other LOB types such as BLOB do not set the flag.
		for(int i =0, columnIdx =1; i< columnCount ; i++, columnIdx++)
		{
			columnType = rsmd.getColumnType(columnIdx);
			if(columnType == Types.CLOB)
			{
				flag = true;
				break;
			}
		}
		
		return flag;
	}

	/**
	 * 获取完整的SQL查询
	 * 
	 * @param tableName
	 *            表名
	 * @param fieldName
	 *            字段名列表
	 * @param condition
	 *            查询条件
	 * @return 完整的SQL查询
	 */
	@SuppressWarnings("unused")
	private String getCompletedSql(String tableName, String fieldName,
			String condition)
	{
		// Builds 'select <fieldName> from <tableName>' and prefixes the condition with ' where '
		// unless it already starts with that word, ignoring case and leading spaces. For example
		// ('t', 'a', 'id=1') gives 'select a from t where id=1', while ' WHERE id=1' is appended
		// as is after one space.
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("select ").append(fieldName);
		sbSql.append(" from ").append(tableName);
		if (condition.toLowerCase().trim().startsWith("where"))
		{
			sbSql.append(" ").append(condition);
		}
		else
		{
			sbSql.append(" where ").append(condition);
		}
		return sbSql.toString();
	}

	/**
	 * 构造统计记录数的SQL，已是统计SQL时原样返回
	 * @param strSQL
	 * @return String
	 */
	@SuppressWarnings("unused")
	private String getCountSQL(String strSQL)
	{
		// Runs of whitespace, including line breaks, collapse to single spaces so the patterns
		// below can match one space.
		String strSQL2 = strSQL.replaceAll("\\s+", " ").trim();

		String regx = "select count\\s*\\(\\s*(\\*|\\w+|\\w+\\.\\*|\\w+\\.\\w+)\\s*\\)\\s+from\\s+";
		Pattern pt = Pattern.compile(regx, Pattern.CASE_INSENSITIVE);

		Matcher mc = pt.matcher(strSQL2);

		// A query that already begins with select count(...) from is returned in its original,
		// unnormalized form.
		if (mc.find() && mc.start() == 0)
		{
			return strSQL;
		}

		// 去除 order序号：顺序不能乱
		String reg2 = " order by ";
		Pattern ptOrderNo = Pattern.compile(reg2, Pattern.CASE_INSENSITIVE);
		Matcher mOrderNo = ptOrderNo.matcher(strSQL2);
		int indexOrderNo = -1;
		// The loop keeps the start of the last ' order by ', so an earlier one inside a subquery
		// stays in place.
		while (mOrderNo.find())
		{
			indexOrderNo = mOrderNo.start();
		}
		// Example: 'SELECT a FROM t  ORDER BY a' normalizes to 'SELECT a FROM t ORDER BY a'; the
		// last match starts at 15, and cutting there leaves 'SELECT a FROM t'. With no match, the
		// original strSQL, with its own whitespace, is wrapped instead.
		if (indexOrderNo > 0)
		{
			strSQL2 = strSQL2.substring(0, indexOrderNo);
			strSQL = strSQL2;
		}

		// 构造统计SQL
		StringBuffer sqlbuf = new StringBuffer(strSQL.length() + 30);
		// The query is wrapped as a derived table aliased a, so the example above becomes 'select
		// count(*) from (SELECT a FROM t) a'.
		sqlbuf.append("select count(*) from (");
		sqlbuf.append(strSQL);
		sqlbuf.append(") a");
		return sqlbuf.toString();
	}

}
