/*
 * ExeBase is the shared JDBC plumbing behind the query classes. It holds one static JdbcTemplate,
 * which is set through an instance setter but read by the static helpers, and a synchronized
 * per-identifier cache of SQLParser objects. It also binds parameters, counts placeholders and
 * builds LOB processors. getConnection records the identifier in DataSourceContextHolder before
 * taking a connection from the template's DataSource, and releaseDbResource hands the connection
 * back to that same DataSource. setJdbcTemplate must run before any connection is requested,
 * because jdbcTemplate is dereferenced without a null check.
 */
package com.evtetec.db.access.tx;

import com.evtetec.datasource.util.DataSourceContextHolder;
import com.evtetec.db.DBConfigInfoHelper;
import com.evtetec.db.sql.SQLParser;
import com.evtetec.db.xconnection.InvalidIdentifierException;
import com.evtetec.db.xlob.CommonXlobProcessor;
import com.evtetec.db.xlob.XlobProcessor;
import com.evtetec.exception.HorizonException;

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

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;

class ExeBase {
	/**
	 * Static, so every ExeBase and subclass instance shares one template, and the last
	 * setJdbcTemplate call wins.
	 */
	private static JdbcTemplate jdbcTemplate;

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		ExeBase.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * 按数据库标识缓存的SQL解析对象
	 */
	private static Map sqlParserMap = Collections.synchronizedMap(new HashMap(6));

	/**
	 * 功能描述：获取SQL解析对象
	 * @param dbIdentifier String
	 * @return SQLParser
	 * @throws InvalidIdentifierException
	 */
	protected SQLParser getSqlParser(String dbIdentifier)
			throws InvalidIdentifierException {
		// The get and the later put are not atomic, so two threads can both build a parser for one
		// identifier; the second put replaces the first.
		Object objSqlParser = sqlParserMap.get(dbIdentifier);
		if (objSqlParser != null) {
			return (SQLParser) objSqlParser;
		}
		String strDBType = DBConfigInfoHelper.getDatabaseType(dbIdentifier);
		// A null or blank database type throws before anything is cached, so the next call with
		// that identifier looks it up again.
		if (strDBType == null || strDBType.trim().length() == 0) {
			throw new InvalidIdentifierException("数据库标识所对应的数据库类型为null或空。dbIdentifier: "
					+ dbIdentifier);
		}
		SQLParser sqlParser = null;

		/* SQLServer需从Connection中获取数据库版本号 */
		strDBType = strDBType.trim().replaceAll(" ", "").toUpperCase();
		// The type is normalized first, so a configured "Sql Server" becomes "SQLSERVER" and takes
		// this branch.
		if ("SQLSERVER".equals(strDBType)) {
			String dbProductVersion = null;
			Connection conn = null;
			// If opening the connection or reading metadata fails, the exception is only printed
			// and dbProductVersion stays null. The parser is then still built with a null version
			// and cached.
			try {
				conn = getConnection(dbIdentifier);
				DatabaseMetaData dbmd = conn.getMetaData();
				dbProductVersion = dbmd.getDatabaseProductVersion();
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// conn is null when getConnection failed; releaseDbResource skips null arguments.
				releaseDbResource(conn);
				conn = null;
			}
			sqlParser = new SQLParser(strDBType, dbProductVersion);
		} else {
			sqlParser = new SQLParser(strDBType, null);
		}

		sqlParserMap.put(dbIdentifier, sqlParser);
		return sqlParser;
	}

	/**
	 * 功能描述：转换为标准语句，防止数据库方言问题
	 * @param dbIdentifier String 数据库标识
	 * @param sql String 原SQL语句
	 * @return String 新SQL语句
	 * @throws InvalidIdentifierException
	 */
	protected String parseHzSql(String dbIdentifier, String sql)
			throws InvalidIdentifierException {
		SQLParser sqlParser = getSqlParser(dbIdentifier);
		return sqlParser.parse(sql);
	}

	protected void setParameters(PreparedStatement pstmt, List lstConditions)
			throws SQLException {
		if (pstmt == null) {
			return;
		}
		if (lstConditions == null || lstConditions.isEmpty()) {
			return;
		}
		int len = lstConditions.size();
		for (int i = 0; i < len; i++) {
			Object object = lstConditions.get(i);
			// JDBC parameters are 1-based, so list element 0 binds to placeholder 1, and values
			// bind in list order.
			pstmt.setObject(i + 1, object);
		}
	}

	/**
	 * 功能描述：检查SQL语句中问号(?)的个数与条件值的个数是否相同
	 * 
	 * @param sql
	 *            String
	 * @param lstParameters
	 *            List 条件值集合
	 * @return boolean
	 */
	protected boolean checkQuestionNumber(String sql, List lstParameters) {
		// Returns true or throws HorizonException, never false. Every '?' character is counted,
		// including any inside quoted literals or comments.
		if (sql == null) {
			throw new HorizonException("SQL语句为null (Invalid sql: the sql is null.)");
		}
		sql = sql.trim();
		if (sql.length() == 0) {
			throw new HorizonException("SQL语句为空 (Invalid sql: the sql is empty.)");
		}
		char chr = '?';
		int i = sql.indexOf(chr);
		if (i == -1) {
			if (lstParameters != null && !lstParameters.isEmpty()) {
				throw new HorizonException("SQL语句与参数值数量不匹配：SQL语句没有问号，但却有参数。"
						+ " (Not compared SQL and parameters's number:"
						+ " the sql hasn't question-mark,"
						+ " but has condition-value): "
						+ "\nparameter-number: " + lstParameters.size()
						+ ", SQL: " + sql);
			}
			// No '?' and no parameters (null or empty list) is the only match-free success path.
			return true;
		}
		if (lstParameters == null || lstParameters.isEmpty()) {
			throw new HorizonException(
					"SQL语句中有问号，但却没有条件值。 (The sql has question-mark,"
							+ " but NO condition-value): " + sql);
		}

		// Trace for "a=? and b=?" with two values: the first '?' was found above, the loop counts
		// it and finds the second, counts it, then indexOf returns -1. iCount is 2, which equals
		// the list size.
		int step = 1;
		int iCount = 0;
		do {
			iCount++;
			i = sql.indexOf(chr, i + step);
		} while (i != -1);
		boolean isCompared = (iCount == lstParameters.size());
		if (!isCompared) {
			throw new HorizonException(
					"SQL语句与参数值数量不匹配 (Not compared SQL and parameters's number): "
							+ "\nparameter-number: " + lstParameters.size()
							+ ", SQL: " + sql);
		}
		return isCompared;
	}

	/**
	 * 功能描述：获取设置的X字段处理器。 转换成 CommonXlobProcessor 抽象类
	 * 
	 * @param dbIdentifier
	 *            String
	 * @throws InvalidIdentifierException
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @return com.evtetec.db.xlob.XlobProcessor
	 */
	protected static XlobProcessor getLobProcessorClass(String dbIdentifier)
			throws InvalidIdentifierException, ClassNotFoundException,
			InstantiationException, IllegalAccessException {
		// A null or whitespace-only identifier is rejected before configuration is read.
		if (dbIdentifier != null && dbIdentifier.trim().length() != 0) {
			String strLobProClass = DBConfigInfoHelper
					.getLobProcessorClass(dbIdentifier);
			// The configured class is created through its no-arg constructor. Any object that is
			// not a CommonXlobProcessor is rejected below.
			Object object = Class.forName(strLobProClass).newInstance();
			if (object instanceof CommonXlobProcessor) {
				CommonXlobProcessor xlob = (CommonXlobProcessor) object;
				// Each call builds a new processor whose buffer size comes from this identifier's
				// configuration.
				xlob.setBufferSize(getBufferSize(dbIdentifier));
				return xlob;
			}
			throw new InvalidIdentifierException("指定的处理大字段实现类非法：没有继承自"
					+ CommonXlobProcessor.class.getName() + "抽象类。"
					+ "数据库标识符：" + dbIdentifier);

		} else {
			throw new InvalidIdentifierException("非法的数据库标识：null or empty");
		}
	}

	/**
	 * 功能描述：获取设置的处理大字段流的缓冲字节数。
	 * @param dbIdentifier
	 * @return
	 * @throws InvalidIdentifierException
	 */
	protected static int getBufferSize(String dbIdentifier)
			throws InvalidIdentifierException {
		return DBConfigInfoHelper.getLobBufferSize(dbIdentifier);
	}

	/**
	 * 功能描述：获取连接对象；
	 * @return Connection 
	 */
	protected static Connection getConnection(String dbIdentifier)
			throws InvalidIdentifierException {
		// 切换到数据库标识对应的数据源
		DataSourceContextHolder.setDataSourceType(dbIdentifier);
		DataSource ds = jdbcTemplate.getDataSource();
		// With a Spring transaction active on this thread, DataSourceUtils returns the
		// transaction-bound connection instead of a new one.
		return DataSourceUtils.getConnection(ds);
	}

	/**
	 * 功能描述：释放数据库资源(释放jdbc中的Connection,、Statement、ResultSet对象 ) 在查询完的时候记得关闭!!!!
	 * 并未执行提交或回滚
	 * @param conn Connection 数据库连接对象
	 */
	protected static void releaseDbResource(Connection conn) {
		releaseDbResource(conn, null, null);
	}

	/**
	 * 功能描述：释放数据库资源(释放jdbc中的Connection,、Statement、ResultSet对象 ) 在查询完的时候记得关闭!!!!
	 * 并未执行提交或回滚
	 * @param conn Connection 数据库连接对象
	 * @param stmt Statement ;与数据库对话的SQL许可证
	 */
	protected static void releaseDbResource(Connection conn, Statement stmt) {
		releaseDbResource(conn, stmt, null);
	}

	/**
	 * 功能描述：释放数据库资源(释放jdbc中的Connection,、Statement、ResultSet对象 ) 
	 * 在查询完的时候记得关闭!!!! 并未执行提交或回滚。
	 * Important：如果有多个，则采用传参的方式重载该方法! 如Connection、Statement,则调用
	 * 		releaseDbResource(Connection, Statement) 方法释放资源。
	 * @param conn Connection 数据库连接对象
	 * @param stmt Statement  SQL许可证
	 * @param rs ResultSet  结果集.通过执行查询数据库的语句生成表,表示数据库结果集的数据表,通常通过执行查询数据库的语句生成；
	 */
	protected static void releaseDbResource(Connection conn, Statement stmt,
			ResultSet rs) {
		// Resources close in reverse order of creation: result set, statement, then connection.
		// JdbcUtils logs close failures rather than throwing, so a failed close does not stop the
		// later ones.
		if (rs != null) {
			JdbcUtils.closeResultSet(rs);
		}

		if (stmt != null) {
			JdbcUtils.closeStatement(stmt);
		}

		if (conn != null) {
			// The connection is really closed only when it is not bound to a Spring transaction.
			// It must go back to the DataSource it came from.
			DataSourceUtils.releaseConnection(conn, jdbcTemplate
					.getDataSource());
		}
	}

}
