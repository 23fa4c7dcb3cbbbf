/*
 * Supplies the MySQL dialect: twelve expressions through getKey, a concat rewrite for the
 * concatenation token, a SHOW TABLES listing and a paging rewrite. Paging numbers rows with the
 * session variable @rownum, which a joined one-row derived table resets to 0. The rewrite ends
 * with LIMIT offset,count.
 */
package com.evtetec.db.sql;

import java.util.List;

public class MysqlDiaect extends AbstractSQLDiaect {

	/**
	 * Slot order matches the other dialect arrays; here concatenation is " + ", and instr takes no
	 * start position.
	 */
	private static String[] mysql = {
		" + "																//串联
		,"now()"         	            									/* getdate() --取系统当前时间 */
		,"date_format(HZSQL_TMP_PARA,'%Y-%m-%d')"							//当前日期
		,"time_format(HZSQL_TMP_PARA,'%H-%i-%S')"							//当前时间
		,"substring"														//取字符串子串
		,"date_add(HZSQL_TMP_PARA_DATE,INTERVAL HZSQL_TMP_PARA_NO MONTH)"	//日期加N个月		
		,"instr(HZSQL_TMP_PARA_STR,HZSQL_TMP_PARA_SUBSTR)"	//取字符串中子串的位置 			
		,"length"															//取字符串中长度			
		,"replace(HZSQL_TMP_SOURCE_STR,HZSQL_TMP_SEARCH_STR,HZSQL_TMP_REPLACEMENT_STR)"	//字符换串替换		
		,"date_format(HZSQL_TMP_PARA,'%Y-%m')"								//当前月份			
		,"date_format(HZSQL_TMP_PARA,'%Y')"									//当前年份
		,"date_format(HZSQL_TMP_PARA,'%Y-%m-%d %H-%i-%S')"					//当前日期时间			
	};
	
	protected String[] getKey() {
		return mysql;
	}
	
	public String getPaginationSQL(String strSQL, int iPageNo, int iPageSize,List lstConditions) {
		StringBuffer strPaginationSQL = new StringBuffer();
		
		// Page 3 with size 10 gives offset 20, which produces limit 20,10.
		int iRowBegin =(iPageNo-1)* (iPageSize);
		int unionFirstIndex = getUnionFirstIndex(strSQL);
		if(unionFirstIndex>0 || isSelectDistinct(strSQL)){//DISTINCT查询也要包在外层编号，否则行号使每行都不相同
		//应该是查找最后一个union，因为union前后的字段名也许不一样，会引起排序错误，现在只支持前后两部分，
		//如果要支持union后面的两部排序同时支持，如a union b order by c desc union d order by e desc，
		//则由于前面的排序产生的虚拟rownum字段每个union的都一样，会引起排错。
				int indexOrderNo = getOrderByLastIndex(strSQL);
			String strOrderBy="";
			
				// The tail from the last ORDER BY is copied, uppercased, onto the outer query,
				// while the original clause also stays inside the subquery.
				if(indexOrderNo>0){//要在外层order by 否则无法根据order by的字段找到对应的列
					strOrderBy = strSQL.substring(indexOrderNo).toUpperCase();
				}
				// Cross-joining (SELECT @rownum := 0) resets the counter each time the statement
				// runs, before the rows are numbered.
				strPaginationSQL.append("SELECT t.*,@rownum := @rownum + 1 AS rownumber_ from (")
				.append(strSQL)
				.append(" ) t,(SELECT @rownum := 0) r ").append(strOrderBy).append(" limit ").append(iRowBegin)
				.append(",").append(iPageSize); 
			}else{
			int fromFirstIndex = getFromFirstIndex(strSQL);
			// Splices the counter column in before the original FROM and puts the init table first
			// in the FROM list, joined by a comma; the four characters at fromFirstIndex are
			// dropped, so the index must point at FROM.
			strPaginationSQL.append(strSQL.substring(0, fromFirstIndex))   
				.append(",@rownum := @rownum + 1 AS rownumber_")   
				.append(" from ")   
				.append("(select @rownum := 0) rownum_init_,")    
				.append(strSQL.substring(fromFirstIndex + 4)) 
				.append(" limit ").append(iRowBegin).append(",").append(iPageSize); 
		}   
		
		return strPaginationSQL.toString();
	}

	public String getTableNameSql() {
		return "show tables";
	}

	/**
	 * HZSQL_CONCAT holds no regex metacharacters, so replaceAll swaps every occurrence of the
	 * token for the function name concat.
	 */
	public String deal_HZSQL_CONCAT(String sql){
		return sql.replaceAll(HZSQL_CONCAT, "concat");
	}
	
}
