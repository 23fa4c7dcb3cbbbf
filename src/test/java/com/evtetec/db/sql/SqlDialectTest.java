/*
 * Tests that SQLParser, built from a database type name and a version (null here), rewrites HZSQL_
 * function placeholders into each dialect's SQL, builds paging SQL, and refuses a type it has no
 * dialect for with HorizonException. parse translates one shared statement and the result is
 * compared per dialect. getPaginationSQL is called with sql, page number 2, page size 10 and a
 * null fourth argument.
 */
package com.evtetec.db.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtetec.exception.HorizonException;

import org.junit.jupiter.api.Test;

/**
 * 各方言由同一条SQL翻译出的SQL、分页SQL、整词匹配规则、不支持的数据库类型
 */
class SqlDialectTest {

	/**
	 * Covers nesting, a quoted literal holding a comma and a parenthesis (arguments must split
	 * only outside quotes), and HZSQL_GETSYSDATE written both with and without parentheses.
	 */
	private static final String SQL = "select HZSQL_CONCAT(a, 'x,(y', HZSQL_SUBSTR(s, 1, 2)) c, HZSQL_GETDATE(HZSQL_GETSYSDATE) d,"
			+ " HZSQL_GETTIME(HZSQL_GETSYSDATE()) t, HZSQL_ADDMONTH(d, 3) m, HZSQL_INSTR(s, 'b', 2) i, HZSQL_LENGTH(s) l,"
			+ " HZSQL_REPLACE(s, 'a', 'b') r, HZSQL_GETYM(d) ym, HZSQL_GETYEAR(d) y, HZSQL_GETDATETIME(d) dt from t";

	/** 除串联、系统时间、加月、子串位置函数外，各方言相同的部分 */
	private static String expected(String concat, String sysdate, String addMonth, String instr) {
		// Rewritten calls rejoin their arguments without spaces, while the substr produced from
		// HZSQL_SUBSTR keeps the original spacing, as the pipes strings below show.
		return "select " + concat + " c, to_char(" + sysdate + ",'yyyy-mm-dd') d, to_char(" + sysdate + ",'hh24-mi-ss') t,"
				+ " " + addMonth + " m, " + instr + " i, length(s) l, replace(s,'a','b') r,"
				+ " to_char(d,'yyyy-mm') ym, to_char(d,'yyyy') y, to_char(d,'yyyy-mm-dd hh24-mi-ss') dt from t";
	}

	@Test
	void everyDialectTranslatesEveryFunction() {
		// Oracle-like dialects turn HZSQL_CONCAT into a parenthesized || chain.
		String pipes = "(a || 'x,(y' || substr(s, 1, 2))";
		String addMonths = "add_months(d,3)";
		String instr = "instr(s,'b',2)";
		assertEquals(expected(pipes, "sysdate", addMonths, instr), new SQLParser("ORACLE", null).parse(SQL));
		assertEquals(expected(pipes, "sysdate", addMonths, instr), new SQLParser("OSCAR", null).parse(SQL));
		// PostgreSQL uses now(), adds months by multiplying a one-month interval, and strpos drops
		// the start position 2.
		assertEquals(expected(pipes, "now()", "(d + interval '1 month' * (3))", "strpos(s,'b')"),
				new SQLParser("POSTGRESQL", null).parse(SQL));
		assertEquals(expected(pipes, "now()", addMonths, instr), new SQLParser("HIGHGO", null).parse(SQL));
		assertEquals(expected(pipes, "CURRENT_DATE", addMonths, instr), new SQLParser("KINGBASE", null).parse(SQL));
		assertEquals(expected(pipes, "CURRENT_DATE", addMonths, instr), new SQLParser("KINGBASE8", null).parse(SQL));
		assertEquals(expected("concat(a, 'x,(y', substr(s, 1, 2))", "sysdate", addMonths, instr),
				new SQLParser("GBASE", null).parse(SQL));
		// MySQL uses % format patterns, date_add with INTERVAL, and a two-argument instr that also
		// drops the start position.
		assertEquals("select concat(a, 'x,(y', substring(s, 1, 2)) c, date_format(now(),'%Y-%m-%d') d,"
				+ " time_format(now(),'%H-%i-%S') t, date_add(d,INTERVAL 3 MONTH) m, instr(s,'b') i, length(s) l,"
				+ " replace(s,'a','b') r, date_format(d,'%Y-%m') ym, date_format(d,'%Y') y, date_format(d,'%Y-%m-%d %H-%i-%S') dt from t",
				new SQLParser("MYSQL", null).parse(SQL));
	}

	@Test
	void namesMatchAsWholeWordsAndPlainSqlStaysAsItIs() {
		SQLParser parser = new SQLParser("POSTGRESQL", null);
		assertEquals("select to_char(d,'yyyy-mm-dd hh24-mi-ss'), to_char(d,'yyyy-mm-dd') from t",
				parser.parse("select HZSQL_GETDATETIME(d), HZSQL_GETDATE(d) from t"));
		// The nested concat becomes its own parenthesized chain inside the outer one.
		assertEquals("select (a || (b || c)) from t", parser.parse("select HZSQL_CONCAT(a, HZSQL_CONCAT(b, c)) from t"));
		// HZSQL_GETDATEX must not match as HZSQL_GETDATE followed by X, so it stays untouched.
		assertEquals("select HZSQL_GETDATEX from t", parser.parse("select HZSQL_GETDATEX from t"));
	}

	@Test
	void pageSqlWrapsUnionsAndKeepsTheOrderBy() {
		String plain = "select id, name from t where id > ? order by id";
		String union = "select id from a union select id from b order by id desc";
		SQLParser mysql = new SQLParser("MYSQL", null);
		// Page 2 of size 10 skips (2-1)*10 = 10 rows, hence limit 10,10; the row counter is
		// inserted before from.
		assertEquals("select id, name ,@rownum := @rownum + 1 AS rownumber_ from (select @rownum := 0) rownum_init_,"
				+ " t where id > ? order by id limit 10,10", mysql.getPaginationSQL(plain, 2, 10, null));
		assertEquals(mysql.getPaginationSQL(plain, 2, 10, null), new SQLParser("GBASE", null).getPaginationSQL(plain, 2, 10, null));
		// A union is wrapped as derived table t, and its order by is moved outside and
		// upper-cased.
		assertEquals("SELECT t.*,@rownum := @rownum + 1 AS rownumber_ from (" + union
				+ " ) t,(SELECT @rownum := 0) r ORDER BY ID DESC limit 10,10", mysql.getPaginationSQL(union, 2, 10, null));
		SQLParser pg = new SQLParser("POSTGRESQL", null);
		assertEquals("select id, name ,ROW_NUMBER() over () rownumber_ from  t where id > ? order by id limit 10 offset 10",
				pg.getPaginationSQL(plain, 2, 10, null));
		// Union and distinct queries are wrapped in A instead of getting the column inserted.
		assertEquals("select ROW_NUMBER() over () rownumber_,A.* from (" + union + ") A limit 10 offset 10",
				pg.getPaginationSQL(union, 2, 10, null));
		String distinct = "select distinct name from t";
		assertEquals("select ROW_NUMBER() over () rownumber_,A.* from (" + distinct + ") A limit 10 offset 10",
				new SQLParser("HIGHGO", null).getPaginationSQL(distinct, 2, 10, null));
		// Oracle bounds for page 2: rownum <= 2*10 = 20 inside and rownumber_ >= 20-10+1 = 11
		// outside.
		assertEquals("select * from ( select rownum as rownumber_, a.* from ( " + plain
				+ " ) a where rownum <= 20 ) where rownumber_ >= 11", new SQLParser("ORACLE", null).getPaginationSQL(plain, 2, 10, null));
	}

	@Test
	void aTypeWithoutDialectIsRefused() {
		// SQLSERVER has no dialect, so construction fails and the message names the type.
		HorizonException ex = assertThrows(HorizonException.class, () -> new SQLParser("SQLSERVER", "15.0"));
		assertTrue(ex.getMessage().contains("SQLSERVER"), ex.getMessage());
	}
}
