package com.evtetec.db.access.tx;

import com.evtetec.db.access.IExeQuery;
import com.evtetec.db.module.TableColumn;
import com.evtetec.db.resultset.ResultSetProcessor;
import com.evtetec.db.resultset.ResultSetProcessorImpl4List;
import com.evtetec.db.resultset.ResultSetProcessorImpl4Map;
import com.evtetec.db.resultset.ResultSetProcessorImpl4Object;
import com.evtetec.db.sql.SQLParser;
import com.evtetec.db.xconnection.InvalidIdentifierException;
import com.evtetec.db.xlob.XlobProcessor;

import java.io.ByteArrayOutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: 查询实现类
 * </p>
 * <p>
 * Description： 统一约定标准SQL语句：<br>
 * The mark of parameter is '?', can't be named.
 * 参数位置标识符统一采用问号，禁止使用用户自定义的变量命名方式。<br>
 * 如： select id,name,age from user1 where name=? and address like ?
 * </p>
 */
public class ExeQuery extends ExeBase implements IExeQuery {

	private static Logger logger = LoggerFactory.getLogger(ExeQuery.class);

	private ResultSetProcessor rsProcessor4List = new ResultSetProcessorImpl4List();
	private ResultSetProcessor rsProcessor4Map = new ResultSetProcessorImpl4Map();
	/**
	 * Shared across calls; getMultiObject sets its target class just before each query that reads
	 * it.
	 */
	private ResultSetProcessorImpl4Object rsProcessor4Object = new ResultSetProcessorImpl4Object();

	/**
	 * 功能描述：获取继承List接口的结果集型对象。.
	 * @param dbIdentifier String 数据库标识
	 * @param strSQL String SQL语句。禁止使用用户自定义的变量命名方式。<br>
	 * 如： select id,name,age from user1 where name=? and address like ?
	 * @param lstCondition List 条件参数
	 * @return List 每行记录为一个List对象
	 */
	@Override
	public List getMultiList(String dbIdentifier, String strSQL,
			List lstCondition) {

		return executeQuery(dbIdentifier, strSQL, lstCondition,
				rsProcessor4List);
	}

	/**
	 * 功能描述：获取List型数据库分页结果集(提供原生数据库分页功能)
	 * 
	 * @param dbIdentifier
	 *            String 数据库标识
	 * @param strSQL
	 *            String SQL语句。禁止使用用户自定义的变量命名方式。<br/>
	 *            如： select id,name,age from user1 where name=? and address like ?<br/>
	 *            另外，不要写分页的语句关键字，即使是使用了Oracle的分页列号，如ROWNUM、rownum简写r。这里的实现方式是，可行则在原生数据库语句上进行分页包装。
	 * @param lstConditions
	 *            List 条件参数
	 * @param iPageNo
	 *            int 当前页
	 * @param iPageSize
	 *            int 页大小
	 * @return List 每行记录为一个List对象
	 */
	@Override
	public List getPagingList(String dbIdentifier, String strSQL,
			List lstConditions, int iPageNo, int iPageSize) {
		// The paged SQL is checked against the same lstConditions, so its '?' count must equal the
		// list size as it stands after getPaginationSQL.
		String strPageSql = getParsedSql(dbIdentifier, strSQL, iPageNo,
				iPageSize, lstConditions);
		// executeQuery runs parseHzSql again on the already parsed paged SQL.
		return getMultiList(dbIdentifier, strPageSql, lstConditions);
	}

	/**
	 * 功能描述：获取继承Map接口的结果集型对象.
	 * @param dbIdentifier String 数据库标识
	 * @param strSQL String SQL语句。禁止使用用户自定义的变量命名方式。
	 * @param lstConditions List 条件参数
	 * @return List Map的列表
	 */
	@Override
	public List getMultiMap(String dbIdentifier, String strSQL,
			List lstConditions) {

		return executeQuery(dbIdentifier, strSQL, lstConditions,
				rsProcessor4Map);
	}

	/**
	 * 功能描述：获取Map型数据库分页结果集(提供原生数据库分页功能)
	 * 
	 * @param dbIdentifier
	 *            String 数据库标识
	 * @param strSQL
	 *            String SQL语句。禁止使用用户自定义的变量命名方式。<br/>
	 *            如： select id,name,age from user1 where name=? and address like ?<br/>
	 *            另外，不要写分页的语句关键字，即使是使用了Oracle的分页列号，如ROWNUM、rownum简写r。这里的实现方式是，可行则在原生数据库语句上进行分页包装。
	 * @param lstConditions
	 *            List 条件参数
	 * @param iPageNo
	 *            int 当前页
	 * @param iPageSize
	 *            int 页大小
	 * @return List Map的列表
	 */
	@Override
	public List getPagingMap(String dbIdentifier, String strSQL,
			List lstConditions, int iPageNo, int iPageSize) {
		String strPageSql = getParsedSql(dbIdentifier, strSQL, iPageNo,
				iPageSize, lstConditions);
		return getMultiMap(dbIdentifier, strPageSql, lstConditions);
	}

	/**
	 * 功能描述：获取Object型数据库全部结果集.
	 * @param strSQL SQL语句。禁止使用用户自定义的变量命名方式。
	 * @param lstConditions 条件参数
	 * @param dataObjectClass 类
	 * @return List Object对象
	 */
	@Override
	public List getMultiObject(String dbIdentifier, String strSQL,
			List lstConditions, Class dataObjectClass) {
		// Must come before executeQuery, which reads the class through this shared processor.
		rsProcessor4Object.setDataObjectClass(dataObjectClass);
		return executeQuery(dbIdentifier, strSQL, lstConditions,
				rsProcessor4Object);
	}

	/**
	 * 功能描述：获取Object数据库分页结果集(提供原生数据库分页功能)
	 * @param dbIdentifier String 数据库标识
	 * @param strSQL String SQL语句。禁止使用用户自定义的变量命名方式。<br/>
	 * 如： select id,name,age from user1 where name=? and address like ?<br/>
	 * 另外，不要写分页的语句关键字，即使是使用了Oracle的分页列号，如ROWNUM、rownum简写r。这里的实现方式是，可行则在原生数据库语句上进行分页包装。
	 * @param lstConditions List 条件参数
	 * @param dataObjectClass Class 类
	 * @param iPageNo int 当前页
	 * @param iPageSize int 页大小
	 * @return List Object对象
	 */
	@Override
	public List getPagingObject(String dbIdentifier, String strSQL,
			List lstConditions, Class dataObjectClass, int iPageNo,
			int iPageSize) {
		String strPageSql = getParsedSql(dbIdentifier, strSQL, iPageNo,
				iPageSize, lstConditions);
		return getMultiObject(dbIdentifier, strPageSql, lstConditions,
				dataObjectClass);
	}

	/**
	 * 功能描述：获取符合查询条件的记录个数
	 * @param dbIdentifier
	 *            String 数据库标识
	 * @param strSQL
	 *            SQL语句
	 * @param lstConditions
	 *            条件参数
	 * @return int 记录个数，出错时返回-1
	 */
	@Override
	public int getRsCount(String dbIdentifier, String strSQL, List lstConditions) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		int iCount = -1;
		// getCountSQL runs outside the try, so a null strSQL throws here instead of returning -1.
		String strCountSQL = getCountSQL(strSQL);

		try {

			// Unlike executeQuery, the '?' count is not checked against lstConditions here.
			strCountSQL = parseHzSql(dbIdentifier, strCountSQL);
			conn = getConnection(dbIdentifier);
			pstmt = conn.prepareStatement(strCountSQL);

			setParameters(pstmt, lstConditions);

			rs = pstmt.executeQuery();

			if (rs.next()) {
				iCount = rs.getInt(1);
			}

		} catch (SQLException e) {
			logger.error("sql: " + strCountSQL);
			e.printStackTrace();
		} finally {
			releaseDbResource(conn, pstmt, rs);
		}
		// Stays -1 when the count query fails with an SQLException or returns no row.
		return iCount;
	}

	@Override
	public List getTableNames(String dbIdentifier) {
		try {
			SQLParser sqlParser = getSqlParser(dbIdentifier);
			String sql = sqlParser.getTableNameSql();
			// Each row is a List and is replaced in place by its first column, giving a flat list
			// of names. A null result becomes an empty list; any exception gives null.
			List lst = getMultiList(dbIdentifier, sql, null);
			if (lst == null) {
				return new ArrayList(0);
			} else if (!lst.isEmpty()) {
				int size = lst.size();
				for (int i = 0; i < size; i++) {
					List aList = (List) lst.get(i);
					lst.set(i, aList.get(0));
				}
			}

			return lst;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * 功能描述：获取Clob对象的内容
	 * @param tableName
	 *            String 表名
	 * @param fieldName
	 *            String 字段名称
	 * @param condition
	 *            String 条件表达式,like : "where 字段名 = 'code'"
	 * @return String 内容
	 */
	@Override
	public String getClobContent(String dbIdentifier, String tableName,
			String fieldName, String condition) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// No row or a null CLOB gives ""; errors are printed and also give "".
		String strSQL = getCompletedSql(tableName, fieldName, condition);
		try {
			conn = getConnection(dbIdentifier);

			stmt = conn.prepareStatement(strSQL);
			rs = stmt.executeQuery();
			if (rs.next()) {
				Clob clob = rs.getClob(fieldName);
				if (clob == null) {
					return "";
				}

				XlobProcessor xlob = getLobProcessorClass(dbIdentifier);
				return xlob.getClobContent(clob);

			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("没有符合条件的记录，SQL: " + strSQL);
				}
				return "";
			}

		} catch (InvalidIdentifierException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			logger.error(strSQL);
			e.printStackTrace();
		} catch (Exception e) {
			logger.error(strSQL);
			e.printStackTrace();
		} finally {
			releaseDbResource(conn, stmt, rs);
		}
		return "";
	}

	/**
	 * 功能描述：获取Blob对象的内容
	 * @param tableName
	 *            String 数据表名称
	 * @param fieldName
	 *            String Blob字段名称
	 * @param condition
	 *            String 条件，like :" property = 'value' "
	 * @return byte[] Blob内容
	 */
	@Override
	public byte[] getBlobContent(String dbIdentifier, String tableName,
			String fieldName, String condition) {
		// Blank table, field or condition returns null without a query; null also comes back for
		// no row, a null BLOB or an error.
		if (tableName == null || tableName.trim().length() == 0) {
			logger.error("非法的表名：null或空值");
			return null;
		} else if (fieldName == null || fieldName.trim().length() == 0) {
			logger.error("非法的字段名：null或空值");
			return null;
		} else if (condition == null || condition.trim().length() == 0) {
			logger.error("非法的条件表达式：null或空值");
			return null;
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String strSQL = getCompletedSql(tableName, fieldName, condition);
		try {
			conn = getConnection(dbIdentifier);

			stmt = conn.prepareStatement(strSQL);
			rs = stmt.executeQuery();
			if (rs.next()) {
				Blob blob = rs.getBlob(fieldName);
				if (blob != null) {
					XlobProcessor xlob = getLobProcessorClass(dbIdentifier);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					xlob.getBlob(blob, baos);
					return baos.toByteArray();
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("数据表(" + tableName + ")中的Blob字段("
								+ fieldName + ")没有内容。SQL：" + strSQL);
					}
				}

			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("没有符合条件的记录，SQL: " + strSQL);
				}
			}

		} catch (InvalidIdentifierException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			logger.error(strSQL);
			e.printStackTrace();
		} catch (Exception e) {
			logger.error(strSQL);
			e.printStackTrace();
		} finally {
			releaseDbResource(conn, stmt, rs);
		}
		return null;
	}

	/**
	 * 功能描述：按照列名获取数据表的列信息
	 * @param tableName
	 *            String 数据表名称
	 * @param isToLowerCase
	 *            boolean 是否将字段名称转换为lower case
	 * @return Map
	 */
	@Override
	public Map getColumnMsg(String dbIdentifier, String tableName,
			boolean isToLowerCase) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// 1<>1 matches no row, so only the column metadata is read.
		String strSql = "select a.* from " + tableName + " a where 1<>1";
		try {
			conn = getConnection(dbIdentifier);

			stmt = conn.prepareStatement(strSql);
			rs = stmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			if (columnCount <= 0) {
				return null;
			}

			// LinkedHashMap keeps the select order; a later column with the same key replaces the
			// earlier entry, which lowercasing can bring about.
			Map map = new LinkedHashMap(columnCount);
			if (isToLowerCase) {
				for (int i = 0; i < columnCount; i++) {
					final int column = i + 1;
					String columnName = rsmd.getColumnName(column)
							.toLowerCase();
					TableColumn tbcolumn = new TableColumn();
					tbcolumn
							.setColumnClassName(rsmd.getColumnClassName(column));
					tbcolumn.setColumnTypeName(rsmd.getColumnTypeName(column));
					tbcolumn.setNullable(rsmd.isNullable(column));
					tbcolumn.setColumnSize(rsmd.getColumnDisplaySize(column));
					map.put(columnName, tbcolumn);
				}
			} else {
				for (int i = 0; i < columnCount; i++) {
					final int column = i + 1;
					String columnName = rsmd.getColumnName(column);
					TableColumn tbcolumn = new TableColumn();
					tbcolumn
							.setColumnClassName(rsmd.getColumnClassName(column));
					tbcolumn.setColumnTypeName(rsmd.getColumnTypeName(column));
					tbcolumn.setNullable(rsmd.isNullable(column));
					tbcolumn.setColumnSize(rsmd.getColumnDisplaySize(column));
					map.put(columnName, tbcolumn);
				}
			}
			return map;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			releaseDbResource(conn, stmt, rs);
		}
	}

	/**
	 * 功能描述：获取设置的X字段处理器。 转换成 CommonXlobProcessor 抽象类
	 * @param dbIdentifier
	 *            String
	 * @throws InvalidIdentifierException
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @return com.evtetec.db.xlob.XlobProcessor
	 */
	public static XlobProcessor getLobProcessorClass(String dbIdentifier)
			throws InvalidIdentifierException, ClassNotFoundException,
			InstantiationException, IllegalAccessException {
		// Makes the base static method public; it only delegates.
		return ExeBase.getLobProcessorClass(dbIdentifier);
	}

	/**
	 * 功能描述：获取连接对象；
	 * @return Connection 
	 */
	public static Connection getConnection(String dbIdentifier)
			throws InvalidIdentifierException {
		return ExeBase.getConnection(dbIdentifier);
	}

	/**
	 * 功能描述：释放数据库资源(释放jdbc中的Connection,、Statement、ResultSet对象
	 * ) 在查询完的时候记得关闭!!!! 并未执行提交或回滚。
	 * Important：如果有多个，则采用传参的方式重载该方法! 如Connection、Statement,则调用releaseDbResource(Connection, Statement)
	 * 方法释放资源。
	 * @param conn Connection 用于连接数据库的类
	 * @param stmt Statement ;与数据库对话的SQL许可证
	 * @param rs ResultSet 通过执行查询数据库的语句生成的
	 */
	public static void releaseDbResource(Connection conn, Statement stmt,
			ResultSet rs) {
		ExeBase.releaseDbResource(conn, stmt, rs);
	}

	/* 执行查询，并用指定的结果集处理器转换结果 */
	protected List executeQuery(String dbIdentifier, String strSQL,
			List lstConditions, ResultSetProcessor resultSetProcessor) {
		// Throws HorizonException on a count mismatch, before any connection is taken.
		boolean isSameNumber = checkQuestionNumber(strSQL, lstConditions);

		if (!isSameNumber && logger.isDebugEnabled()) {
			logger.debug("Not compared SQL and parameters's number.");
		}

		List rsLst = null;

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			strSQL = parseHzSql(dbIdentifier, strSQL);

			conn = getConnection(dbIdentifier);
			pstmt = conn.prepareStatement(strSQL);
			 
			if (pstmt == null) {
				logger.error("The 'pstmt' PreparedStatement is null.");
			}
			setParameters(pstmt, lstConditions);

			rs = pstmt.executeQuery();

			// Only CLOB columns select the lob processor; a result with BLOB columns and no CLOB
			// takes the plain path.
			if (existedXlob(rs)) {
				XlobProcessor xlobProcessor = getLobProcessorClass(dbIdentifier);
				rsLst = resultSetProcessor.getResultSet(rs, xlobProcessor);
			} else {
				rsLst = resultSetProcessor.getResultSet(rs);
			}

		} catch (InvalidIdentifierException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			logger.error("\r产生SQL异常，sql: " + strSQL);
			e.printStackTrace();
		} catch (Exception e) {
			logger.error("\r产生异常，sql: " + strSQL);
			e.printStackTrace();
		} finally {
			releaseDbResource(conn, pstmt, rs);
			// rsLst is null after any caught failure, and that null is returned to the caller.
			if (rsLst == null) {
				logger.error("产生异常，请根据异常信息查找原因。");
			}
		}
		return rsLst;
	}

	private boolean existedXlob(ResultSet rs) throws SQLException {
		boolean flag = false;

		ResultSetMetaData rsmd = rs.getMetaData();
		int columnCount = rsmd.getColumnCount();

		// i and columnIdx move together; columnIdx is the 1-based JDBC index.
		for (int i = 0, columnIdx = 1; i < columnCount; i++, columnIdx++) {
			int columnType = rsmd.getColumnType(columnIdx);
			if (columnType == java.sql.Types.CLOB) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 功能描述：获取数据表中的BLOB或CLOB字段内容的查询SQL语句
	 * @param tableName String 数据表名称
	 * @param fieldName String 字段名称
	 * @param condition String 表达式, 如: " property = 'value' "
	 * @return String
	 */
	private String getCompletedSql(String tableName, String fieldName,
			String condition) {
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("select ").append(fieldName);
		sbSql.append(" from ").append(tableName);
		// A condition starting with "where" in any case, after trimming, is appended as is;
		// otherwise " where " is added, so "id = 1" gives "select f from t where id = 1".
		if (condition.toLowerCase().trim().startsWith("where")) {
			sbSql.append(" ").append(condition);
		} else {
			sbSql.append(" where ").append(condition);
		}
		return sbSql.toString();
	}

	/**
	 * 功能描述：由输入的SQL语句组合成记录总数的SQL语句
	 * 
	 * @param strSQL
	 *            String
	 * @return String
	 */
	private String getCountSQL(String strSQL) {
		String strSQL2 = strSQL.replaceAll("\\s+", " ");
		strSQL2 = strSQL2.trim();
		String regx = "select count\\s*\\(\\s*(\\*|\\w+|\\w+\\.\\*|\\w+\\.\\w+)\\s*\\)\\s+from\\s+";

		Pattern pt = Pattern.compile(regx, Pattern.CASE_INSENSITIVE);
		Matcher mc = pt.matcher(strSQL2);
		// SQL that already starts with a count over one column, *, alias.* or alias.column is
		// returned unchanged.
		if (mc.find() && mc.start() == 0) {
			return strSQL;
		}

		// 去掉末尾的ORDER BY子句
		String reg2 = "\\bORDER\\s+BY\\s+[\\w.]+\\s+(DESC|ASC)\\s*$|\\bORDER\\s+BY\\s+[\\w.]+\\s*$";
		// Only a final ORDER BY on one column with optional ASC or DESC matches; a list such as
		// "order by a, b" stays in the subquery.
		Pattern ptOrderNo = Pattern.compile(reg2, Pattern.CASE_INSENSITIVE);
		Matcher mOrderNo = ptOrderNo.matcher(strSQL2);
		int indexOrderNo = -1;
		while (mOrderNo.find()) {
			indexOrderNo = mOrderNo.start();
		}
		// Index 0 is not stripped. When stripping, the whitespace-collapsed text replaces strSQL;
		// otherwise the original is wrapped. "select a from t order by t.id desc" becomes "select
		// count(*) from (select a from t ) a".
		if (indexOrderNo > 0) {
			strSQL2 = strSQL2.substring(0, indexOrderNo);
			strSQL = strSQL2;
		}

		// The 30 extra characters cover the wrapper "select count(*) from (" and ") a", 25 in all.
		StringBuffer sqlbuf = new StringBuffer(strSQL.length() + 30);

		sqlbuf.append("select count(*) from (");
		sqlbuf.append(strSQL);
		sqlbuf.append(") a");

		return sqlbuf.toString();
	}

	/**
	 * 功能描述：获取SQL分页语句, 如果无法构建分页语句,返回转换后的SQL语句
	 * 
	 * @param dbIdentifier:
	 *            数据库标识
	 * @param strSQL:
	 *            原SQL语句(未格式化)
	 * @param iPageNo:
	 *            当前页
	 * @param iPageSize:
	 *            页的大小
	 * @param lstConditions:
	 *            查询条件
	 * @return
	 */
	private String getParsedSql(String dbIdentifier, String strSQL,
			int iPageNo, int iPageSize, List lstConditions) {
		String strPageSql = null;
		try {
			strSQL = parseHzSql(dbIdentifier, strSQL);
			SQLParser sqlParser = getSqlParser(dbIdentifier);

			strPageSql = sqlParser.getPaginationSQL(strSQL, iPageNo, iPageSize,
					lstConditions);
		} catch (Exception e) {
			logger
					.debug(" 无法构建数据库分页SQL, 原因SQLParser类实例化失败!!");
			e.printStackTrace();
			// If parseHzSql failed, strSQL is still the original; if only pagination failed, it is
			// the parsed but unpaged SQL, so the whole result set is returned.
			return strSQL;
		}
		return strPageSql;
	}

}
