/*
 * Integration tests that run each HZSQL_ pseudo-function, UNION paging, DISTINCT paging and
 * counting, and table listing on PostgreSQL and on MariaDB. One shared table of five rows is
 * created before all tests, and each parameterized test runs once per database identifier. The
 * expected values are worked out from those fixed rows and from today's date.
 */
package com.evtetec.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtetec.db.module.Pages;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * 含HZSQL_伪函数的更新与分页查询、UNION分页、表名列表：PostgreSQL与MariaDB（MYSQL）上各运行一次
 */
class HzSqlQueryTest {

	@BeforeAll
	static void createRows() {
		TestDatabases.register(TestDatabases.postgresql("pg"), TestDatabases.mariadb("maria"));
		for (String db : new String[] { "pg", "maria" }) {
			TestDatabases.execute(db, "drop table if exists HZ_DEMO",
					"create table HZ_DEMO (ID integer not null, NAME varchar(40), BORN date)");
			for (int i = 1; i <= 5; i++) {
				// Rows 1 to 5 get NAME "na-x1" to "na-x5" and BORN 2020-01-31, so HZSQL_CONCAT is
				// also tested on insert.
				Access.executeUpdate("insert into HZ_DEMO (ID, NAME, BORN) values (?, HZSQL_CONCAT(?, '-', ?), ?)",
						Arrays.asList(i, "na", "x" + i, Date.valueOf("2020-01-31")), db);
			}
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "pg", "maria" })
	void pagedQueryTranslatesFunctions(String db) {
		String sql = "select ID, HZSQL_CONCAT(NAME, '!') C, HZSQL_LENGTH(NAME) L, HZSQL_SUBSTR(NAME, 1, 2) S,"
				+ " HZSQL_REPLACE(NAME, 'a', 'o') R, HZSQL_GETDATE(HZSQL_GETSYSDATE) VALID_FROM, HZSQL_GETYEAR(HZSQL_GETSYSDATE) Y,"
				+ " HZSQL_GETYM(HZSQL_GETSYSDATE()) YM, HZSQL_GETTIME(HZSQL_GETSYSDATE) T, HZSQL_GETDATETIME(HZSQL_GETSYSDATE) DT,"
				+ " HZSQL_INSTR(NAME, '-', 1) I, HZSQL_GETDATE(HZSQL_ADDMONTH(BORN, 1)) AM"
				+ " from (select * from HZ_DEMO) r where ID > ? order by ID";
		// ID > 0 selects all five rows; page 2 of size 2 holds IDs 3 and 4.
		List rows = Access.getPagingList(sql, new ArrayList(List.of(0)), new Pages(2, 2), db);

		assertEquals(2, rows.size());
		String today = LocalDate.now().toString();
		for (int i = 0; i < 2; i++) {
			List row = (List) rows.get(i);
			int id = i + 3;
			assertEquals(id, ((Number) row.get(0)).intValue());
			assertEquals("na-x" + id + "!", row.get(1));
			// For ID 3, NAME "na-x3" has length 5, replacing 'a' with 'o' gives "no-x3", and '-'
			// is found at position 3.
			assertEquals(5, ((Number) row.get(2)).intValue());
			assertEquals("na", row.get(3));
			assertEquals("no-x" + id, row.get(4));
			assertEquals(today, row.get(5));
			assertEquals(today.substring(0, 4), row.get(6));
			assertEquals(today.substring(0, 7), row.get(7));
			// The time and date-time columns are expected to use hyphens between hours, minutes
			// and seconds.
			assertTrue(((String) row.get(8)).matches("\\d\\d-\\d\\d-\\d\\d"), (String) row.get(8));
			assertTrue(((String) row.get(9)).matches(today + " \\d\\d-\\d\\d-\\d\\d"), (String) row.get(9));
			assertEquals(3, ((Number) row.get(10)).intValue());
			// Adding one month to 2020-01-31 gives the end of February in a leap year, 2020-02-29.
			assertEquals("2020-02-29", row.get(11));
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "pg", "maria" })
	void unionsAndObjectsArePagedAndTablesListed(String db) {
		// ID < 2 gives 1 and ID > 3 gives 4 and 5, so the union ordered by ID is 1, 4, 5, and page
		// 2 of size 2 holds only ID 5.
		List maps = Access.getPagingMap("select ID, NAME from HZ_DEMO where ID < ? union select ID, NAME from HZ_DEMO where ID > ? order by ID",
				new ArrayList(List.of(2, 3)), new Pages(2, 2), db);
		assertEquals(1, maps.size());
		assertEquals(5, ((Number) ((Map) maps.get(0)).get("id")).intValue());

		// Page 1 of size 2 in descending order gives IDs 5 and 4, mapped onto Row objects.
		List<TestDatabases.Row> objects = Access.getPagingObject("select ID, NAME from HZ_DEMO order by ID desc", null, 1, 2, TestDatabases.Row.class, db);
		assertEquals(2, objects.size());
		assertEquals(5, objects.get(0).getId());
		assertEquals("na-x4", objects.get(1).getName());

		assertTrue(Access.getTableNames(db).stream().anyMatch(name -> "hz_demo".equalsIgnoreCase((String) name)));
	}

	@ParameterizedTest
	@ValueSource(strings = { "pg", "maria" })
	void distinctRowsAndFromLikeNamesArePagedAndCounted(String db) {
		// All rows share one BORN date, so DISTINCT leaves one row, both when paging and when
		// counting.
		assertEquals(1, Access.getPagingList("select distinct BORN from HZ_DEMO order by BORN", null, new Pages(1, 10), db).size());
		assertEquals(1, Access.getRsCount("select distinct BORN from HZ_DEMO order by BORN", null, db));
		// The alias VALID_FROM must not be taken as the FROM keyword; IDs 2 to 5 give a count of
		// 4.
		assertEquals(4, Access.getRsCount("select ID VALID_FROM from HZ_DEMO where ID > ?", new ArrayList(List.of(1)), db));
	}
}
