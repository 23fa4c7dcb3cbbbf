/*
 * Picks one dialect per database type at construction and delegates all SQL work to it. parse
 * applies the dialect's pseudo-function rewrites in a fixed order, while the pagination and
 * table-name calls pass straight through.
 */
package com.evtetec.db.sql;

import com.evtetec.exception.HorizonException;

import java.util.List;

/**
 * SQL解析器：按数据库类型选择方言，翻译SQL中的HZSQL_伪函数，并生成分页SQL及表名查询SQL
 */
public class SQLParser {

	/**
	 * Final and assigned once, so a parser always stays bound to the dialect chosen in the
	 * constructor.
	 */
	private final SQLDiaect diaect;

	/**
	 * @param dbType 数据库类型（大写，无空格）
	 * @param dbProductVersion 数据库产品版本（仅SQLSERVER使用；本处没有SQLSERVER方言）
	 */
	public SQLParser(String dbType, String dbProductVersion) {
		// The match is exact and case-sensitive, so "oracle" or a null type falls through to the
		// exception.
		if ("ORACLE".equals(dbType)) {
			diaect = new OracleDiaect();
		} else if ("MYSQL".equals(dbType)) {
			diaect = new MysqlDiaect();
		} else if ("POSTGRESQL".equals(dbType)) {
			diaect = new PostgresqlDiaect();
		} else if ("KINGBASE".equals(dbType)) {
			diaect = new KingBaseDiaect();
		} else if ("KINGBASE8".equals(dbType)) {
			diaect = new KingBase8Diaect();
		} else if ("GBASE".equals(dbType)) {
			diaect = new GBaseDiaect();
		} else if ("HIGHGO".equals(dbType)) {
			diaect = new HighgoDiaect();
		} else if ("OSCAR".equals(dbType)) {
			diaect = new OscarDiaect();
		} else {
			// For example, "DB2" with version "11" gives a message ending "DB2 11", and a null
			// version adds nothing.
			throw new HorizonException("不支持的数据库类型(Unsupported database type): " + dbType
					+ (dbProductVersion == null ? "" : " " + dbProductVersion));
		}
	}

	/**
	 * 把SQL中的HZSQL_伪函数翻译为当前数据库的SQL
	 */
	public String parse(String sql) {
		// deal_null runs before the marker test, so its result, possibly null, decides the early
		// return.
		sql = diaect.deal_null(sql);
		// SQL without the HZSQL_ marker, such as "SELECT 1", skips every rewrite.
		if (sql == null || sql.indexOf("HZSQL_") < 0) {
			return sql;
		}
		// Each rewrite receives the previous one's output, so changing the order can change what
		// later steps see.
		sql = diaect.deal_HZSQL_CONCAT(sql);
		sql = diaect.deal_HZSQL_REPLACE(sql);
		sql = diaect.deal_HZSQL_INSTR(sql);
		sql = diaect.deal_HZSQL_ADDMONTH(sql);
		sql = diaect.deal_HZSQL_GETTIME(sql);
		sql = diaect.deal_HZSQL_GETDATE(sql);
		sql = diaect.deal_HZSQL_GETYM(sql);
		sql = diaect.deal_HZSQL_GETYEAR(sql);
		sql = diaect.deal_HZSQL_GETSYSDATE(sql);
		sql = diaect.deal_HZSQL_GETDATETIME(sql);
		sql = diaect.deal_HZSQL_LENGTH(sql);
		sql = diaect.deal_HZSQL_SUBSTR(sql);
		return sql;
	}

	public String getPaginationSQL(String strSQL, int iPageNo, int iPageSize, List lstConditions) {
		return diaect.getPaginationSQL(strSQL, iPageNo, iPageSize, lstConditions);
	}

	public String getTableNameSql() {
		return diaect.getTableNameSql();
	}
}
