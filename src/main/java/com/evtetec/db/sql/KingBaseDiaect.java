/*
 * Supplies the KingBase dialect with the same twelve expressions and paging shape as KingBase8.
 * getKey hands out the array, getPaginationSQL wraps the query in two rownum levels, and
 * getTableNameSql reads user_tables.
 */
package com.evtetec.db.sql;

import java.util.List;

public class KingBaseDiaect extends AbstractSQLDiaect {

	private static String[] kingbase = {
		" || "																//串联
		,"CURRENT_DATE"														//取系统当前时间
		,"to_char(HZSQL_TMP_PARA,'yyyy-mm-dd')"								//当前日期
		,"to_char(HZSQL_TMP_PARA,'hh24-mi-ss')"								//当前时间
		,"substr"															//取字符串子串
		,"add_months(HZSQL_TMP_PARA_DATE,HZSQL_TMP_PARA_NO)"				//日期加N个月
		,"instr(HZSQL_TMP_PARA_STR,HZSQL_TMP_PARA_SUBSTR,HZSQL_TMP_PARA_NO)"//取字符串中子串的位置 			
		,"length"															//取字符串中长度		
		,"replace(HZSQL_TMP_SOURCE_STR,HZSQL_TMP_SEARCH_STR,HZSQL_TMP_REPLACEMENT_STR)"//字符换串替换			
		,"to_char(HZSQL_TMP_PARA,'yyyy-mm')"								//当前月份			
		,"to_char(HZSQL_TMP_PARA,'yyyy')"									//当前年份
		,"to_char(HZSQL_TMP_PARA,'yyyy-mm-dd hh24-mi-ss')"					//当前日期时间			
	};
	
	protected String[] getKey() {
		return kingbase;
	}
	
	public String getPaginationSQL(String strSQL, int iPageNo, int iPageSize,List lstConditions) {
		// One-based inclusive range: page 4 of size 25 gives rows 76 through 100.
		int iRowBegin = (iPageNo - 1) * iPageSize + 1;
		int iRowEnd = iPageNo * iPageSize;
		StringBuffer strPaginationSQL = new StringBuffer();
		
		// The inner level keeps rows up to iRowEnd by rownum and names the number rownumber_; the
		// outer level keeps those at or after iRowBegin.
		strPaginationSQL.append("select * from ( ")
			.append("select rownum as rownumber_, a.* from ( ")
			.append(strSQL).append(" ) a where rownum <= ")
			.append(iRowEnd).append(" ) where rownumber_ >= ").append(iRowBegin);
		
		return strPaginationSQL.toString();
	}
	
	public String getTableNameSql() {
		return "select table_name from user_tables order by table_name";
	}

}
