/*
 * Tests that Access reads RS_DEMO rows as lists, as maps keyed by column, or as beans, picks
 * single rows, counts rows and refuses a parameter count mismatch, against a PostgreSQL database
 * named "pg" and a MariaDB database named "maria". createRows registers both databases and
 * rebuilds the table with two rows before any test runs. Each test then queries one of them by
 * name. With the shared SQL, params(1) selects both rows (ann, bob) in ID order and params(2)
 * selects only bob.
 */
package com.evtetec.db.resultset;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtetec.db.Access;
import com.evtetec.db.TestDatabases;
import com.evtetec.exception.HorizonException;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 通过Access以List、Map、Object形式取行；单行形式；记录数；参数个数不匹配
 */
class ResultSetProcessorTest {

	/**
	 * The single placeholder is what makes two values a mismatch, and ordering by ID fixes which
	 * row comes first.
	 */
	private static final String SQL = "select ID, USER_NAME, AMOUNT, BORN, DATA from RS_DEMO where ID >= ? order by ID";

	/**
	 * Bean target for the object form: USER_NAME must land in userName, and the field types (long,
	 * double, LocalDate) differ from the column types, so filling it needs conversion.
	 */
	public static class Person {
		private long id;
		private String userName;
		private double amount;
		private LocalDate born;
		private byte[] data;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public double getAmount() {
			return amount;
		}

		public void setAmount(double amount) {
			this.amount = amount;
		}

		public LocalDate getBorn() {
			return born;
		}

		public void setBorn(LocalDate born) {
			this.born = born;
		}

		public byte[] getData() {
			return data;
		}

		public void setData(byte[] data) {
			this.data = data;
		}
	}

	@BeforeAll
	static void createRows() {
		TestDatabases.register(TestDatabases.postgresql("pg"), TestDatabases.mariadb("maria"));
		for (String db : new String[] { "pg", "maria" }) {
			// Dropping first lets every run start from the same two rows; the binary column is
			// bytea on PostgreSQL and longblob on MariaDB.
			TestDatabases.execute(db, "drop table if exists RS_DEMO", "create table RS_DEMO (ID integer, USER_NAME varchar(40),"
					+ " AMOUNT numeric(10,2), BORN date, DATA " + ("pg".equals(db) ? "bytea" : "longblob") + ")");
			String insert = "insert into RS_DEMO (ID, USER_NAME, AMOUNT, BORN, DATA) values (?, ?, ?, ?, ?)";
			// Scale-2 BigDecimals match numeric(10,2), so the list and map tests can compare
			// against "1.50" and "20.00" exactly.
			Access.executeUpdate(insert, Arrays.asList(1, "ann", new BigDecimal("1.50"), Date.valueOf("2001-02-03"), new byte[] { 1, 2, 3 }), db);
			Access.executeUpdate(insert, Arrays.asList(2, "bob", new BigDecimal("20.00"), Date.valueOf("2002-03-04"), new byte[] { 4 }), db);
		}
	}

	/**
	 * Copies into a resizable ArrayList, since Arrays.asList alone gives a fixed-size list.
	 */
	private static List params(Object... values) {
		return new ArrayList(Arrays.asList(values));
	}

	@Test
	void listRowsHoldTheColumnValuesInOrder() {
		List rows = Access.getMultiList(SQL, params(1), "pg");
		assertEquals(2, rows.size());
		List first = (List) rows.get(0);
		// Only the first four columns are compared as a list because byte[] equality is by
		// identity; the bytes are checked separately with assertArrayEquals.
		assertEquals(Arrays.asList(1, "ann", new BigDecimal("1.50"), Date.valueOf("2001-02-03")), first.subList(0, 4));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) first.get(4));
	}

	@Test
	void mapRowsAreKeyedByColumnInAnyCase() {
		List rows = Access.getMultiMap(SQL, params(2), "maria");
		assertEquals(1, rows.size());
		Map row = (Map) rows.get(0);
		// Keys keep select order and the upper case written in the SQL, yet the lookups below in
		// lower or mixed case still find their values.
		assertEquals(Arrays.asList("ID", "USER_NAME", "AMOUNT", "BORN", "DATA"), new ArrayList(row.keySet()));
		assertEquals("bob", row.get("user_name"));
		assertEquals(new BigDecimal("20.00"), row.get("Amount"));
		assertEquals(Date.valueOf("2002-03-04"), row.get("born"));
		assertArrayEquals(new byte[] { 4 }, (byte[]) row.get("data"));
	}

	@Test
	void objectRowsSetTheMatchingPropertiesConverted() {
		// EXTRA has no matching Person property and has to be skipped without failing the row.
		List<Person> rows = Access.getMultiObject("select 'x' as EXTRA, ID, USER_NAME, AMOUNT, BORN, DATA from RS_DEMO where ID >= ? order by ID",
				params(1), Person.class, "pg");
		assertEquals(2, rows.size());
		Person first = rows.get(0);
		assertEquals(1L, first.getId());
		assertEquals("ann", first.getUserName());
		// numeric 1.50 arrives converted to the double 1.5.
		assertEquals(1.5, first.getAmount());
		assertEquals(LocalDate.of(2001, 2, 3), first.getBorn());
		assertArrayEquals(new byte[] { 1, 2, 3 }, first.getData());
	}

	@Test
	void singleFormsGiveTheFirstRowOrNothing() {
		// ID > 1 leaves only row 2; going through Number keeps the check independent of which
		// integer class the driver returns.
		assertEquals(2, ((Number) Access.getSingleList("select ID from RS_DEMO where ID > ? order by ID", params(1), "maria").get(0)).intValue());
		assertEquals("ann", Access.getSingleMap(SQL, params(1), "maria").get("USER_NAME"));
		assertEquals("bob", Access.getSingleObject(SQL, params(2), Person.class, "maria").getUserName());

		// With no row matching ID >= 9, the list form gives an empty list while the map and object
		// forms give null.
		assertTrue(Access.getSingleList(SQL, params(9), "pg").isEmpty());
		assertNull(Access.getSingleMap(SQL, params(9), "pg"));
		assertNull(Access.getSingleObject(SQL, params(9), Person.class, "pg"));
	}

	@Test
	void rowsAreCountedWithParametersAndOrderBy() {
		assertEquals(2, Access.getRsCount(SQL, params(1), "pg"));
		assertEquals(1, Access.getRsCount(SQL, params(2), "maria"));
	}

	@Test
	void aParameterCountMismatchIsRefusedWithTheSql() {
		// Two values for one placeholder; the exception message has to carry the SQL text.
		HorizonException ex = assertThrows(HorizonException.class, () -> Access.getMultiList(SQL, params(1, 2), "pg"));
		assertTrue(ex.getMessage().contains(SQL), ex.getMessage());
	}
}
