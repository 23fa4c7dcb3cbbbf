/*
 * Declares the contract for database dialects. It holds named placeholder tokens that portable SQL
 * text can carry and one deal_ rewrite method per token, plus deal_null. It also declares a
 * function-list getter, a paging rewrite and a table-name query.
 */
package com.evtetec.db.sql;

import java.util.List;

public interface SQLDiaect {
	/**兼容各种数据库的SQL关键字**/
	public final static String HZSQL_CONCAT = "HZSQL_CONCAT";
	/**
	 * Each token's value is spelled exactly like the constant name, so the text searched for in
	 * SQL is that name.
	 */
	public final static String HZSQL_REPLACE = "HZSQL_REPLACE";
	public final static String HZSQL_INSTR = "HZSQL_INSTR";
	public final static String HZSQL_ADDMONTH = "HZSQL_ADDMONTH";
	public final static String HZSQL_GETTIME = "HZSQL_GETTIME";
	public final static String HZSQL_GETDATE = "HZSQL_GETDATE";
	public final static String HZSQL_GETYM = "HZSQL_GETYM";
	public final static String HZSQL_GETYEAR = "HZSQL_GETYEAR";
	public final static String HZSQL_GETDATETIME = "HZSQL_GETDATETIME";
	public final static String HZSQL_GETSYSDATE = "HZSQL_GETSYSDATE";
	public final static String HZSQL_LENGTH = "HZSQL_LENGTH";
	public final static String HZSQL_SUBSTR = "HZSQL_SUBSTR";
	
	/**
	 * 处理数据库中不能直接存的 NULL值情况
	 * 
	 * */
	public String deal_null(String sql);
	
	/**
	 * Each deal_ method takes SQL text and returns it with its matching token rewritten;
	 * MysqlDiaect's version of this one, for example, turns HZSQL_CONCAT into concat.
	 */
	public String deal_HZSQL_CONCAT(String sql);
	public String deal_HZSQL_REPLACE(String sql);
	public String deal_HZSQL_INSTR(String sql);
	public String deal_HZSQL_ADDMONTH(String sql);
	public String deal_HZSQL_GETTIME(String sql);
	public String deal_HZSQL_GETDATE(String sql);
	public String deal_HZSQL_GETYM(String sql);
	public String deal_HZSQL_GETYEAR(String sql);
	public String deal_HZSQL_GETSYSDATE(String sql);
	public String deal_HZSQL_GETDATETIME(String sql);
	public String deal_HZSQL_LENGTH(String sql);
	public String deal_HZSQL_SUBSTR(String sql);
	/**
	 * 获取当前数据库方言的SQL函数列表
	 * 
	 * */
	public String[] getDBMSFunction();
	
	/**
	 * 获取分页查询SQL
	 * 
	 * @param strSQL 原始查询SQL
	 * @param iPageNo 要显示的页数，从1开始
	 * @param iPageSize 每页的记录条数
	 * @param lstConditions 分页查询SQL中的参数列表
	 * @return 添加了分页的查询SQL语句串
	 */
	public String getPaginationSQL(String strSQL, int iPageNo, int iPageSize,List lstConditions);

	/**
	 * 获取类似Oracle中所有用户表名称的查询SQL语句
	 * 
	 * @return 查询SQL
	 */
	public String getTableNameSql();
	
}
