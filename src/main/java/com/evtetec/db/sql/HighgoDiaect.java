/*
 * Supplies the Highgo SQL dialect through three pieces: a fixed array of dialect expressions
 * returned by getKey, a paging rewrite, and a catalog query that lists user tables. Paging picks
 * one of two shapes. It either wraps the whole query in an outer select that adds ROW_NUMBER, or
 * it splices the numbering column in just before the query's own FROM. Both shapes then append
 * LIMIT and OFFSET.
 */
package com.evtetec.db.sql;

import java.util.List;

public class HighgoDiaect extends AbstractSQLDiaect {

	/**
	 * Thirteen SQL fragments in the same slot order as the other dialect arrays, from
	 * concatenation and current time through the date formats and string functions; HZSQL_TMP_
	 * words mark where arguments go.
	 */
	private static String[] highgo = {
		" || "																//串联
		,"now()"         													/* getdate() --取系统当前时间 */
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
		,"to_char(HZSQL_TMP_PARA,'yyyy-mm-dd hh24:mi')"		    			//当前日期时间
	};
	
	public String getPaginationSQL(String strSQL, int iPageNo, int iPageSize,List lstConditions) {
		
		// Zero-based offset of the page's first row: page 3 with size 10 gives 20, so the tail
		// reads limit 10 offset 20; an iPageNo below 1 makes it negative.
		int iRowBegin =(iPageNo-1)* (iPageSize);
		StringBuffer strPaginationSQL = new StringBuffer();
		//应该是查找最后一个union，因为union前后的字段名也许不一样，会引起排序错误，现在只支持前后两部分，
		//如果要支持union后面的两部排序同时支持，如a union b order by c desc union d order by e desc，
		//则由于前面的排序产生的虚拟rownum字段每个union的都一样，会引起排错。
		int unionFirstIndex = getUnionFirstIndex(strSQL);
		// UNION and DISTINCT queries are numbered from outside, because a column added inside a
		// DISTINCT select list would make every row distinct.
		if(unionFirstIndex>0 || isSelectDistinct(strSQL)){//DISTINCT查询也要包在外层编号，否则行号使每行都不相同
			strPaginationSQL.append("select ROW_NUMBER() over () rownumber_,A.* from (")
			.append(strSQL).append(") A")
			.append(" limit " + iPageSize + " offset " + iRowBegin); 
		}else{
			
			// The four characters starting at this index are dropped and rewritten as " from "
			// after the new column, so the index must point at the FROM keyword itself.
			int fromFirstIndex = getFromFirstIndex(strSQL);
			strPaginationSQL.append(strSQL.substring(0, fromFirstIndex))   
				.append(",ROW_NUMBER() over () rownumber_")  
				.append(" from ")    
				.append(strSQL.substring(fromFirstIndex + 4)) 
				.append(" limit " + iPageSize + " offset " + iRowBegin); 
		}   
		return strPaginationSQL.toString();
		
	}

	public String getTableNameSql() {
		return "select relname from pg_stat_user_tables ORDER BY relname";
	}
	@Override
	protected String[] getKey() {
		return highgo;
	}

}
