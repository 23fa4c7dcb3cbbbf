/*
 * Runs read-only SQL against a database chosen by identifier and returns rows as lists, maps or
 * data objects. The paging methods first rewrite the SQL through that database's SQLParser, then
 * delegate to the plain multi-row methods. All multi-row methods funnel into executeQuery, which
 * binds parameters, switches to an LOB-aware path when a column is CLOB, and releases the
 * connection, statement and result set in its finally block. Count, LOB-field and column-metadata
 * lookups build their own SQL and manage their own resources. Most failures are logged and come
 * back as null, -1 or an empty string rather than as exceptions.
 */
package com.evtetec.db.access.def;

import com.evtetec.db.DBConfigInfoHelper;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExeQuery extends ExeBase implements IExeQuery {

	private static Logger logger = LoggerFactory.getLogger( ExeQuery.class );
	
	/**
	 * Each processor is created once per instance and reused by every call on that instance.
	 */
	private ResultSetProcessor rsProcessor4List = new ResultSetProcessorImpl4List( );
	
	private ResultSetProcessor rsProcessor4Map = new ResultSetProcessorImpl4Map( );
	
	/**
	 * Declared with its concrete type because getMultiObject must call setDataObjectClass on it
	 * before each query.
	 */
	private ResultSetProcessorImpl4Object rsProcessor4Object = new ResultSetProcessorImpl4Object( );


	@Override
	public List getMultiList( String dbIdentifier, String strSQL, List lstCondition ){
		// Returns a list of rows; per the documented contract it is null when the query fails and
		// empty when no row matches.
		return executeQuery( dbIdentifier, strSQL, lstCondition, rsProcessor4List );
	}

	
	/**
	 * 根据数据库标识和查询条件取得相应的分页数据集。 如果ResultSet出现异常，则返回的数据集为null <br>
	 * 如果结果集为空，则返回的数据集为size == 0的List.
	 * 
	 * @param dbIdentifier 数据库标识
	 * @param strSQL	sql语句
	 * @param lstConditions 每个条件的具体值
	 * @param iPageNo 当前页数
	 * @param iPageSize 每页的记录数
	 * @return 相应的数据集
	 */
	@Override
	public List getPagingList( String dbIdentifier, String strSQL, 
															List lstConditions, int iPageNo, int iPageSize ){
		// When the parser cannot be built, getParsedSql returns the SQL unpaged, so the caller
		// gets every matching row; the paged SQL also passes through parseHzSql again inside
		// executeQuery.
		String strPageSql = getParsedSql( dbIdentifier, strSQL, iPageNo, iPageSize, lstConditions );
		return getMultiList( dbIdentifier, strPageSql, lstConditions );
	}
	
	
	
	/**
	 * 返回所有查询纪录的集合.
	 * 
	 * @param dbIdentifier 数据库标识
	 * @param strSQL	select SQL语句
	 * @param lstConditions 参数值
	 * @return 所有符合条件的查询纪录, List中的每个元素为一个Map。
	 * 			如果ResultSet出现异常，则返回的数据集为null <br>
	 * 			如果结果集为空，则返回的数据集为size == 0的List.
	 */
	@Override
	public List getMultiMap( String dbIdentifier, String strSQL, List lstConditions ){
		return executeQuery( dbIdentifier, strSQL, lstConditions, rsProcessor4Map );
	}
	
	
	/**
	 * 根据数据库标识和查询条件取得相应的分页数据集。 如果ResultSet出现异常，则返回的数据集为null <br>
	 * 如果结果集为空，则返回的数据集为size == 0的List.
	 * 
	 * @param dbIdentifier 数据库标识
	 * @param strSQL	sql语句
	 * @param lstConditions 每个条件的具体值
	 * @param iPageNo 当前页数
	 * @param iPageSize 每页的记录数
	 * @return 相应的数据集
	 */
	@Override
	public List getPagingMap( String dbIdentifier, String strSQL, 
															List lstConditions, int iPageNo, int iPageSize ){
		String strPageSql = getParsedSql( dbIdentifier, strSQL, iPageNo, iPageSize, lstConditions );
		return getMultiMap( dbIdentifier, strPageSql, lstConditions );
	}
	
	
	/**
	 * 根据指定的类名称，或所有记录的数据集
	 * 
	 * @param dbIdentifier 数据库标识
	 * @param strSQL	select SQL语句
	 * @param lstConditions 每个条件的具体值
	 * @param dataObjectClass 扩展的类
	 * @return 
	 * 			所有满足条件的纪录的数据集，记录集中的每个元素为一个扩展的对象。如果ResultSet 出现异常，则返回的数据集为null <br>
	 * 			如果结果集为空，则返回的数据集为size == 0的List.
	 */
	@Override
	public List getMultiObject( String dbIdentifier, String strSQL, List lstConditions, Class dataObjectClass ){
		// The target class is stored on the shared processor, so it must be set before
		// executeQuery reads it.
		rsProcessor4Object.setDataObjectClass( dataObjectClass );		
		return executeQuery( dbIdentifier, strSQL, lstConditions, rsProcessor4Object );
	}
	
	
	/**
	 * 根据指定的类名称，或指定页数的记录集
	 * 
	 * @param dbIdentifier 数据库标识
	 * @param strSQL	select SQL语句
	 * @param lstConditions 每个条件的具体值
	 * @param dataObjectClass 扩展的类
	 * @param iPageNo 当前页数
	 * @param iPageSize 每页的记录数
	 * @return 
	 * 			所有满足条件的纪录的数据集，记录集中的每个元素为一个扩展的对象。如果ResultSet 出现异常，则返回的数据集为null <br>
	 * 			如果结果集为空，则返回的数据集为size == 0的List.
	 */
	@Override
	public List getPagingObject( String dbIdentifier, String strSQL, 
															List lstConditions, Class dataObjectClass, int iPageNo, int iPageSize ){
		String strPageSql = getParsedSql( dbIdentifier, strSQL, iPageNo, iPageSize, lstConditions );
		return getMultiObject( dbIdentifier, strPageSql, lstConditions, dataObjectClass );
	}
	

	/**
	 * 根据查询的条件取得记录的总数
	 * 
	 * @param dbIdentifier 数据库标识
	 * @param strSQL	select SQL语句
	 * @param lstConditions 每个条件的具体值
	 * @return 如果有异常，则返回-1
	 */	
	@Override
	public int getRsCount( String dbIdentifier, String strSQL, List lstConditions ){
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int iCount = -1;
		// Built outside the try, so a null strSQL, or SQL with no FROM keyword, throws here
		// instead of returning -1.
		String strCountSQL = getCountSQL(strSQL);
		
		try{
			
			strCountSQL = parseHzSql(dbIdentifier, strCountSQL);
			conn = getConnection( dbIdentifier );
			pstmt = conn.prepareStatement( strCountSQL );
      
      //为SQL设置参数
  		setParameters( pstmt, lstConditions );
		
			rs = pstmt.executeQuery();

			// Only the first column of the first row is read; an empty result leaves the count at
			// -1.
			if( rs.next() ){
				iCount = rs.getInt( 1 );
			}
		}catch( SQLException e ){
			logger.error( "sql: " + strCountSQL ); 
			e.printStackTrace();			
			
		}finally{
			releaseDbResource( conn, pstmt, rs );
		}

		return iCount;
	}
	
	
	/**
	 * 取得数据库中所有表的表名。
	 * @param dbIdentifier 数据库标识
	 * @return List 包含所有表名的List。
	 */	
	@Override
	public List getTableNames( String dbIdentifier){
		try{
			SQLParser sqlParser = getSqlParser( dbIdentifier );
			String sql = sqlParser.getTableNameSql();
			
			// Each row from getMultiList is itself a List of column values, so the loop below
			// replaces every row in place with its first value. The result is a flat list of table
			// names.
			List lst = getMultiList( dbIdentifier, sql, null );
			if( lst == null ){
				return new ArrayList( 0 ); 
			}
			
			if( !lst.isEmpty() ){
				int size = lst.size();
				for( int i = 0; i < size; i++ ){
					List aList = (List)lst.get( i );
					lst.set( i, aList.get( 0 ) );
				}
			}			
			return lst;
			
		}catch( Exception ex ){
			ex.printStackTrace();
		}
		// Reached only when an exception is thrown, for example when the parser cannot be created;
		// a failed query instead yields an empty list.
		return null;
	}	

	
	/**
	 * 通过SQL语句取得Clob类型字段的内容
	 * 
	 * @param dbIdentifier 数据库标识
	 * @param tableName 表名
	 * @param fieldName 字段名
	 * @param condition 条件表达式，如果不包含where关键字，则在返回值里自动加上
	 * @return 字段的内容。如果出现异常，则返回空字符串''("")
	 * 
	 */	
	@Override
	public String getClobContent( String dbIdentifier, String tableName, String fieldName, String condition ){
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// The condition is concatenated into the SQL rather than bound as a parameter, and a null
		// condition throws here because getCompletedSql lowercases it.
		String strSQL = getCompletedSql( tableName, fieldName, condition );
		
		try{
			conn = getConnection( dbIdentifier );
			stmt = conn.prepareStatement( strSQL );
			rs = stmt.executeQuery();
			
			// Only the first matching row is read; any further matches are ignored.
			if( !rs.next() ){
				if( logger.isDebugEnabled() ){
					logger.debug( "没有符合条件的记录，SQL: " + strSQL );
				}
				return "";
			}
			
			// The column is looked up by fieldName as a label, so fieldName must be a plain column
			// name and not an expression.
			Clob clob = rs.getClob( fieldName );
			if( clob == null ){
				return "";
			}

			XlobProcessor xlob = getLobProcessorClass( dbIdentifier );
			return xlob.getClobContent( clob );
			
		}catch( InvalidIdentifierException e ){
			e.printStackTrace();
		}catch( SQLException e ){
			logger.error( strSQL );
			e.printStackTrace();		

		}catch( Exception e ){
			logger.error( strSQL );
			e.printStackTrace();		
			
		}finally{
			releaseDbResource( conn, stmt, rs );
		}

		return "";
	}
	
	
	/**
	 * 通过SQL语句取得Blob类型字段的内容
	 * @param dbIdentifier 数据库标识
	 * @param tableName 表名
	 * @param fieldName 字段名
	 * @param condition 条件表达式，如果不包含where关键字，则在返回值里自动加上
	 * @return 字段的内容。如果出现异常，则返回null
	 * 
	 */
	@Override
	public byte[] getBlobContent(String dbIdentifier, String tableName, String fieldName,String condition) {
		// All three inputs are checked before any connection is opened, so invalid arguments cost
		// no database work.
		if (tableName == null || tableName.trim().length() == 0) {
			logger.error("非法的表名：null或空值");
			return null;
		}
		if (fieldName == null || fieldName.trim().length() == 0) {
			logger.error("非法的字段名：null或空值");			
			return null;
		}
		
		if (condition == null || condition.trim().length() == 0) {			
			logger.error("非法的条件表达式：null或空值");
			return null;
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String strSQL = getCompletedSql( tableName, fieldName, condition );
		
		try {
			conn = getConnection(dbIdentifier);
			
			stmt = conn.prepareStatement(strSQL);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				// The database type is read from configuration on every call and decides how the
				// column is read.
				String strDBType = DBConfigInfoHelper.getDatabaseType(dbIdentifier);
				if (strDBType == null || strDBType.trim().length() == 0) {
					logger.error("数据库标识所对应的数据库类型为null或空。dbIdentifier: " + dbIdentifier);
					return null;
				}
				
				// On PostgreSQL the column is read with getBytes instead of getBlob. The
				// comparison is case-insensitive, and an empty array is treated as no content and
				// gives null.
				if ("POSTGRESQL".equals(strDBType.toUpperCase())) {
					byte[] byteArray = rs.getBytes(fieldName);
					if (null != byteArray && byteArray.length != 0) {
						return byteArray;
					}
					
					if (logger.isDebugEnabled()) {
						logger.debug("数据表(" + tableName + ")中的Blob字段(" + fieldName + ")没有内容。SQL：" + strSQL);
					}
					return null;
				}
				
				// On other databases the database-specific XlobProcessor copies the Blob into an
				// in-memory stream, so the whole value is held in memory.
				Blob blob = rs.getBlob(fieldName);
				if (blob != null) {
					XlobProcessor xlob = getLobProcessorClass( dbIdentifier );
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					xlob.getBlob( blob, baos );
					return baos.toByteArray();
				}
				
				if (logger.isDebugEnabled()) {
					logger.debug("数据表(" + tableName + ")中的Blob字段(" + fieldName + ")没有内容。SQL：" + strSQL);
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("没有符合条件的记录，SQL: " + strSQL);
				}
			}
		} catch( InvalidIdentifierException e ) {
			e.printStackTrace();
		} catch (SQLException e) {
			logger.error( strSQL );
			e.printStackTrace();
		} catch (Exception e) {
			logger.error( strSQL );
			e.printStackTrace();
			
		} finally {
			releaseDbResource(conn, stmt, rs);
		}

		// Every path that does not return content ends here: no row, a null Blob, or any
		// exception.
		return null;
	}
	

	/**
	 * 取得表字段的详细信息 
	 * 
	 * @param dbIdentifier 数据库标识
	 * @param tableName 表名称
	 * @param isToLowerCase 字段名称是否转为小写
	 * @return 以字段名称为key，TableColumn类型的元素为value的Map
	 * 
	 */
	@Override
	public Map getColumnMsg( String dbIdentifier, String tableName, boolean isToLowerCase ){
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The 1<>1 predicate matches no rows, so the query returns column metadata without reading
		// any data.
		String strSql = "select a.* from " + tableName + " a where 1<>1";
		
		try{
			conn = getConnection( dbIdentifier );
			stmt = conn.prepareStatement( strSql );
			rs = stmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();			
			int columnCount = rsmd.getColumnCount();
			
			// A statement with no columns returns null instead of an empty map.
			if( columnCount <= 0 ){
				return null;
			}
			
			// LinkedHashMap keeps the table's column order. If two names collide, for example ID
			// and id after lowercasing, the later column replaces the earlier one's value.
			Map map = new LinkedHashMap( columnCount );
			
			if( isToLowerCase ){
				for( int i =0; i < columnCount; i++ ){
					// JDBC metadata indices are 1-based, so loop index 0 maps to column 1.
					int column = i + 1;
					String columnName = rsmd.getColumnName( column );
					columnName = columnName.toLowerCase();
					
					TableColumn tbcolumn = new TableColumn();
					tbcolumn.setColumnClassName( rsmd.getColumnClassName( column ) );
					tbcolumn.setColumnTypeName( rsmd.getColumnTypeName( column ) );
					tbcolumn.setNullable( rsmd.isNullable( column ) );
					// The size comes from getColumnDisplaySize, the display width, not from the
					// column's precision.
					tbcolumn.setColumnSize( rsmd.getColumnDisplaySize( column ) );
					tbcolumn.setScale( rsmd.getScale( column ) );

					map.put( columnName, tbcolumn );
				}
				
			}else{
				for( int i =0; i < columnCount; i++ ){
					int column = i + 1;
					String columnName = rsmd.getColumnName( column );
					
					TableColumn tbcolumn = new TableColumn();
					tbcolumn.setColumnClassName( rsmd.getColumnClassName( column ) );
					tbcolumn.setColumnTypeName( rsmd.getColumnTypeName( column ) );
					tbcolumn.setNullable( rsmd.isNullable( column ) );
					tbcolumn.setColumnSize( rsmd.getColumnDisplaySize( column ) );
					tbcolumn.setScale( rsmd.getScale( column ) );
					
					map.put( columnName, tbcolumn );
				}
			}			
			
			return map;
			
		}catch( Exception e ){
			e.printStackTrace();
			
		}finally{
			releaseDbResource( conn, stmt, rs );
		}

		return null;
	}
	
	

	/**
	 * These public static methods only forward to ExeBase's statics, exposing them under this
	 * class name.
	 */
	public static XlobProcessor getLobProcessorClass( String dbIdentifier )
										throws InvalidIdentifierException, ClassNotFoundException, InstantiationException, IllegalAccessException{
		return ExeBase.getLobProcessorClass( dbIdentifier );
	}
	
	
	public static Connection getConnection( String dbIdentifier) throws InvalidIdentifierException{
		return ExeBase.getConnection( dbIdentifier );
	}
	
	
	public static void releaseDbResource( Connection conn, Statement stmt, ResultSet rs ){
		ExeBase.releaseDbResource( conn, stmt, rs );
	}
	
	
	/**
	 * 执行select的SQL，并返回处理后的结果集合
	 * 
	 * @param dbIdentifier 数据库标识
	 * @param strSQL	select SQL语句
	 * @param lstConditions 每个条件的具体值
	 * @return 返回所有满足条件的纪录的集合。如果ResultSet 出现异常，则返回的数据集为null <br>
	 * 			如果结果集为空，则返回的数据集为size == 0的List.
	 */
	protected List executeQuery( String dbIdentifier, String strSQL, List lstConditions, ResultSetProcessor resultSetProcessor){
		// 判断SQL中的匹配符号？的个数，与parameters.size()是否相符     
		boolean isSameNumber = checkQuestionNumber(strSQL,lstConditions);  
		// A placeholder count mismatch is only logged at debug level; the query still runs.
		if (!isSameNumber){  
			if(logger.isDebugEnabled()){
				logger.debug("Not compared SQL and parameters's number." );  
			}
		}  
		
		List rsLst = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try{
			
			strSQL = parseHzSql(dbIdentifier, strSQL);
			conn = getConnection( dbIdentifier );
			pstmt = conn.prepareStatement( strSQL );
			// A null statement is only logged, so setParameters still receives it.
			if( pstmt==null )
				logger.error("The 'pstmt' PreparedStatement is null." );
			setParameters( pstmt, lstConditions );
			rs = pstmt.executeQuery();
			
			// Only CLOB columns select the LOB-aware path; BLOB columns take the plain path.
			if( existedXlob( rs ) ){
				XlobProcessor xlobProcessor = getLobProcessorClass( dbIdentifier );
				rsLst = resultSetProcessor.getResultSet( rs, xlobProcessor );
				
			}else{
				rsLst = resultSetProcessor.getResultSet( rs );
			}		
			
		}catch( InvalidIdentifierException e ){
			e.printStackTrace();
		}catch( SQLException e ){
			logger.error( "\r产生SQL异常，sql: " + strSQL ); 
			e.printStackTrace();
			
		}catch( Exception e ){
			logger.error( "\r产生异常，sql: " + strSQL );
			e.printStackTrace();
			
		}finally{
			releaseDbResource( conn, pstmt, rs );
			// Checked after resources are released, so any failure that left no result adds one
			// generic error line.
			if( rsLst==null )
				logger.error( "产生异常，请根据异常信息查找原因。" );
		}		
		return rsLst;
	}
	
	
	private boolean existedXlob( ResultSet rs ) throws SQLException{
		boolean flag = false;
		ResultSetMetaData rsmd = rs.getMetaData();			
		int columnCount = rsmd.getColumnCount();
		
		// Stops at the first CLOB column, since one is enough to need the LOB processor.
		for( int i =0, columnIdx=1; i < columnCount; i++, columnIdx++ ){
			int columnType = rsmd.getColumnType( columnIdx );
			if( columnType == Types.CLOB ){
				flag = true;
				break;
			}			
		}
		
		return flag;
	}
	
	
	private String getCompletedSql( String tableName, String fieldName, String condition ){
		StringBuffer sbSql = new StringBuffer();
		sbSql.append( "select " ).append( fieldName );
		sbSql.append( " from " ).append( tableName );
		
		// A condition whose trimmed text starts with where in any case is appended as given;
		// otherwise where is added. For example, table doc, field body and condition id = 5 give
		// select body from doc where id = 5.
		if( condition.toLowerCase().trim().startsWith( "where" ) ){
			sbSql.append( " " ).append( condition );
		}
		else{
			sbSql.append( " where " ).append( condition );
		}
		
		return sbSql.toString();
	}
	
	/**
	 * 返回符合查询SQL语句的记录总数的SQL语句
	 * 
	 * @param strSQL	查询的SQL语句
	 * @return 返回符合查询SQL语句的记录总数的SQL语句
	 */
	private String getCountSQL( String strSQL ) {
		// Collapsing all whitespace to single spaces lets the prefix checks below match
		// single-spaced text such as SELECT DISTINCT.
		strSQL = strSQL.replaceAll("\\s+", " ").trim();
		
		String regx = "select count\\s*\\(\\s*(\\*|\\w+|\\w+\\.\\*|\\w+\\.\\w+)\\s*\\)\\s+from\\s+";
		Pattern pt = Pattern.compile(regx, Pattern.CASE_INSENSITIVE);
		Matcher mc = pt.matcher(strSQL);
		
		// SQL that already starts with a count(...) from clause, for example SELECT COUNT(*) FROM
		// t, is returned unchanged.
		if (mc.find() && mc.start() == 0 ) {
			return strSQL;
		}	
		
		// A trailing ORDER BY is dropped because it does not affect the count. For example, select
		// a from t where x=? order by a desc is cut to select a from t where x=?, and the count
		// SQL becomes select count(*) from t where x=?.
		int indexOrderNo = getOrderByLastIndex(strSQL);
		
		if( indexOrderNo > 0 ) {
			strSQL = strSQL.substring( 0, indexOrderNo );	
		}
		
		StringBuffer sb = new StringBuffer();
		int fromFirstIndex = getFromFirstIndex(strSQL);
		
		// DISTINCT changes how many rows there are, so the query is wrapped as a subquery: select
		// distinct a from t becomes select count(*) from (select distinct a from t) a.
		if (strSQL.toUpperCase().startsWith("SELECT DISTINCT")) {
			sb.append("select count(*) from (").append(strSQL).append(") a");
		}
		else {
			sb.append("select count(*) ");	
			// Everything from the first FROM onward is kept, so bound parameters stay in the same
			// order as in the original SQL.
			sb.append( strSQL.substring( fromFirstIndex ));
		}
		return sb.toString();
	}
	
		
	/**
	 * 返回分页查询SQL语句
	 * 
	 * @param dbIdentifier 数据库标识
	 * @param strSQL	查询的SQL语句
	 * @param iPageNo 当前页数
	 * @param iPageSize 每页的记录数
	 * @param lstConditions 每个条件的具体值
	 * @return 分页查询SQL语句
	 */
	private String getParsedSql( String dbIdentifier, String strSQL, int iPageNo, 
																int iPageSize, List lstConditions ) {
		try{
			strSQL = parseHzSql(dbIdentifier, strSQL);
			
			SQLParser sqlParser = getSqlParser( dbIdentifier );			
			// The parser produces database-specific paging SQL for the given page number and size.
			return sqlParser.getPaginationSQL( strSQL, iPageNo, iPageSize, lstConditions );
			
		}catch( Exception e ){
			logger.debug(" 无法构建数据库分页SQL, 原因SQLParser类实例化失败!!");
			e.printStackTrace();
		}
		// On failure the SQL is returned unpaged, already passed through parseHzSql if that step
		// succeeded.
		return strSQL;
	}

	
	/**
	 * 返回SQL语句中排序关键字（ORDER BY）的最后一个匹配位置
	 * 
	 * @param strSQL 查询的SQL语句
	 * @return 排序关键字第一个字符串的位置，没有匹配时返回-1
	 */
	protected int getOrderByLastIndex ( String strSQL ) {
		
		// Both alternatives are anchored at the end of the string and allow only word characters,
		// dots, commas, asterisks, question marks and spaces in the column list. An ORDER BY
		// inside parentheses, or one whose terms call a function, is therefore not matched.
		String reg2 =	"\\bORDER\\s+BY\\s*+[\\w.,*?\\s]+(DESC|ASC)\\s*$|\\bORDER\\s+BY\\s+[\\w.,*?\\s]+$";
		Pattern ptOrderNo = Pattern.compile( reg2, Pattern.CASE_INSENSITIVE);
		Matcher mOrderNo = ptOrderNo.matcher(strSQL);
		
		int indexOrderNo = -1;
		// Keeps the start of the last match, so select * from t order by a, b desc gives the index
		// of order.
		while(mOrderNo.find()) {
			indexOrderNo = mOrderNo.start();
		}	
		return indexOrderNo;
	}
	
	
	/**
	 * 返回查询SQL中FROM的第一个关键字（整词）出现位置。
	 * 
	 * @param strSQL	查询的SQL语句
	 * @return FROM关键字第一个字符串出现的位置
	 */
	protected int getFromFirstIndex ( String strSQL ) {
		// Word boundaries keep identifiers such as from_date from matching as the FROM keyword.
		Matcher mFrom = Pattern.compile( "\\bFROM\\b", Pattern.CASE_INSENSITIVE ).matcher( strSQL );
		return mFrom.find() ? mFrom.start() : -1;
	}	
}
