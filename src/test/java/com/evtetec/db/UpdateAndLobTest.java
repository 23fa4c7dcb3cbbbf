/*
 * Integration tests for writes and large objects. They check that saveObjectData and
 * multi-statement or batch updates either all succeed or all roll back, that a query with FOR
 * UPDATE and the updates after it share one connection, that CLOBs and BLOBs make a round trip
 * through Access on MariaDB and PostgreSQL, and that each LOB processor class can save, update and
 * read. Every processor is registered as its own MariaDB identifier whose LOB class is that
 * processor, so ExeQuery.getLobProcessorClass can pick it by identifier.
 */
package com.evtetec.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtetec.datasource.config.impl.DatabaseConnectionInfoImpl;
import com.evtetec.db.access.def.ExeQuery;
import com.evtetec.db.access.def.ExeQueryForUpdate;
import com.evtetec.db.module.StorageBlob;
import com.evtetec.db.module.StorageClob;
import com.evtetec.db.xconnection.ConnectionFactory;
import com.evtetec.db.xlob.XlobProcessor;
import com.evtetec.exception.HorizonException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * saveObjectData、查询后更新、各种更新形式及回滚、通过Access及各Lob处理器读写大字段
 */
class UpdateAndLobTest {

	/**
	 * Simple class names, each used both as a registered identifier and, after the package prefix,
	 * as that identifier's LOB processor class.
	 */
	private static final String[] PROCESSORS = { "CommonXlobProcessor", "XlobProcessorImpl4Oracle", "XlobProcessorImpl4DB2",
			"XlobProcessorImpl4DM", "XlobProcessorImpl4GBase", "XlobProcessorImpl4GBase8s", "XlobProcessorImpl4Upbase" };

	@BeforeAll
	static void register() {
		DatabaseConnectionInfoImpl maria = TestDatabases.mariadb("maria");
		// MariaDB is the default database for this class.
		maria.setIsDefault(true);
		TestDatabases.register(maria, TestDatabases.postgresql("pg"));
		for (String processor : PROCESSORS) {
			DatabaseConnectionInfoImpl info = TestDatabases.mariadb(processor);
			info.setLobProcessorClass("com.evtetec.db.xlob." + processor);
			TestDatabases.register(info);
		}
	}

	private static List params(Object... values) {
		return new ArrayList(Arrays.asList(values));
	}

	private static void createLobTables(String db, String script) throws IOException {
		TestDatabases.execute(db, "drop table if exists TA_HORIZON_BLOB", "drop table if exists TA_HORIZON_CLOB");
		TestDatabases.runScript(db, script);
	}

	/**
	 * Arguments alternate column and value; an odd count throws ArrayIndexOutOfBoundsException on
	 * the last column.
	 */
	private static Map record(String... columnsAndValues) {
		Map record = new LinkedHashMap();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			record.put(columnsAndValues[i], columnsAndValues[i + 1]);
		}
		return record;
	}

	@Test
	void saveObjectDataLandsAllRecordsOrNone() {
		TestDatabases.execute("maria", "drop table if exists OBJ_A", "drop table if exists OBJ_B",
				"create table OBJ_A (ID integer, NAME varchar(20))", "create table OBJ_B (CODE varchar(20), AMOUNT numeric(10,2))");
		Map<String, Object> records = new LinkedHashMap<String, Object>();
		records.put("OBJ_A", record("ID", "1", "NAME", "a"));
		records.put("OBJ_B", record("CODE", "c", "AMOUNT", "2.50"));
		assertTrue(Access.saveObjectData(records, "maria"));
		assertEquals(Arrays.asList(1, "a"), Access.getSingleList("select ID, NAME from OBJ_A", null, "maria"));
		assertEquals("2.50", Access.getSingleList("select AMOUNT from OBJ_B", null, "maria").get(0).toString());

		records.put("OBJ_A", record("ID", "2", "NAME", "b"));
		records.put("OBJ_B", record("NO_SUCH_COLUMN", "x"));
		// The second save fails on the unknown column of OBJ_B; the error message includes the
		// INSERT built for it, and OBJ_A still has a single row, so the insert of ID 2 was undone.
		HorizonException ex = assertThrows(HorizonException.class, () -> Access.saveObjectData(records, "maria"));
		assertTrue(ex.getMessage().contains("INSERT INTO OBJ_B(NO_SUCH_COLUMN) VALUES(?)"), ex.getMessage());
		assertEquals(1, Access.getRsCount("select ID from OBJ_A", null, "maria"));
	}

	@Test
	void queryForUpdateThenUpdateOnTheSameConnection() throws Exception {
		TestDatabases.execute("pg", "drop table if exists UPD_DEMO", "create table UPD_DEMO (ID integer, NAME varchar(20))",
				"insert into UPD_DEMO values (1, 'a'), (2, 'b'), (3, 'c')");
		Map result = Access.getMultiObjectForUpdate("select ID, NAME from UPD_DEMO where ID <= ? order by ID for update",
				params(2), TestDatabases.Row.class, "pg");
		List<TestDatabases.Row> rows = (List<TestDatabases.Row>) result.get(ExeQueryForUpdate.RESULT_LIST);
		assertEquals("b", rows.get(1).getName());
		Connection conn = (Connection) result.get(ExeQueryForUpdate.CONN_KEY);

		LinkedHashMap sqls = new LinkedHashMap();
		// One statement with two parameter lists runs once per list, so rows 1 and 2 become "a!"
		// and "b?" and row 3 stays "c".
		sqls.put("update UPD_DEMO set NAME = HZSQL_CONCAT(NAME, ?) where ID = ?", Arrays.asList(params("!", 1), params("?", 2)));
		// The commit flag returned by the query is passed back, and after the update the shared
		// connection is expected to be closed.
		assertTrue(Access.executeMultiUpdateForQuery(sqls, "pg", conn, (Boolean) result.get(ExeQueryForUpdate.COMMIT_TYPE)));
		assertTrue(conn.isClosed());
		assertEquals(Arrays.asList(Arrays.asList("a!"), Arrays.asList("b?"), Arrays.asList("c")),
				Access.getMultiList("select NAME from UPD_DEMO order by ID", null, "pg"));
	}

	@Test
	void updatesLandTogetherOrRollBack() {
		TestDatabases.execute("maria", "drop table if exists UPD_DEMO", "create table UPD_DEMO (ID integer primary key, NAME varchar(20))");
		assertTrue(Access.executeUpdate("insert into UPD_DEMO (ID, NAME) values (?, ?)", params(1, "a"), "maria"));

		Map<String, List<?>> sqls = new LinkedHashMap<String, List<?>>();
		sqls.put("insert into UPD_DEMO (ID, NAME) values (?, ?)", params(2, "b"));
		sqls.put("update UPD_DEMO set NAME = ? where ID = ?", params("A", 1));
		assertTrue(Access.executeUpdate(sqls, "maria"));
		// put on an existing key replaces its parameters but keeps the order of entries, so the
		// insert of ID 3 runs first and is undone when the following update fails on the unknown
		// column.
		sqls.put("insert into UPD_DEMO (ID, NAME) values (?, ?)", params(3, "c"));
		sqls.put("update UPD_DEMO set NO_SUCH_COLUMN = ? where ID = ?", params("x", 1));
		assertThrows(HorizonException.class, () -> Access.executeUpdate(sqls, "maria"));

		Map<String, List<?>> batches = new LinkedHashMap<String, List<?>>();
		batches.put("insert into UPD_DEMO (ID, NAME) values (?, ?)", Arrays.asList(params(4, "d"), params(5, "e")));
		assertTrue(Access.executeMultiUpdate(batches, "maria"));
		// The second batch inserts 6 and then a duplicate of primary key 1, so the whole batch
		// fails and ID 6 is not kept; the final names are A, b, d, e.
		batches.put("insert into UPD_DEMO (ID, NAME) values (?, ?)", Arrays.asList(params(6, "f"), params(1, "duplicate")));
		assertThrows(HorizonException.class, () -> Access.executeMultiUpdate(batches, "maria"));

		assertEquals(Arrays.asList("A", "b", "d", "e"), Access.getMultiList("select NAME from UPD_DEMO order by ID", null, "maria")
				.stream().map(row -> ((List) row).get(0)).toList());
	}

	@Test
	void lobsRoundTripThroughAccess() {
		TestDatabases.execute("maria", "drop table if exists LOB_DEMO", "create table LOB_DEMO (ID varchar(32), TXT longtext, BIN longblob)",
				"insert into LOB_DEMO (ID) values ('r1')");
		String text = "大字段 clob text";
		// The parameter list holds the row ID and the text to store in column TXT.
		assertTrue(Access.saveClob("LOB_DEMO", "TXT", params("r1", text), "maria"));
		assertEquals(text, Access.getClobContent("LOB_DEMO", "TXT", "ID='r1'", "maria"));
		byte[] bytes = "blob 二进制".getBytes(StandardCharsets.UTF_8);
		assertTrue(Access.updateBlob("LOB_DEMO", "BIN", new ByteArrayInputStream(bytes), "r1", "maria"));
		// The condition is given with "where" here and without it further on, and both forms are
		// expected to work; getBlobContent is compared with the bytes decoded in the platform
		// charset.
		assertArrayEquals(bytes, Access.getBlobContentBytes("LOB_DEMO", "BIN", "where ID='r1'", "maria"));
		assertEquals(new String(bytes), Access.getBlobContent("LOB_DEMO", "BIN", "ID='r1'", "maria"));

		TestDatabases.execute("pg", "drop table if exists LOB_DEMO", "create table LOB_DEMO (ID varchar(32), TXT text, BIN bytea)",
				"insert into LOB_DEMO (ID) values ('r1')");
		assertTrue(Access.saveClob("LOB_DEMO", "TXT", params("r1", text), "pg"));
		assertEquals(text, Access.getSingleList("select TXT from LOB_DEMO", null, "pg").get(0));
		// The bytes come from two joined streams, split after 4 bytes, so the BLOB is written from
		// a stream that does not hand over all its bytes in a single read.
		assertTrue(Access.updateBlob("LOB_DEMO", "BIN", new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 4),
				new ByteArrayInputStream(bytes, 4, bytes.length - 4)), "r1", "pg"));
		assertArrayEquals(bytes, Access.getBlobContentBytes("LOB_DEMO", "BIN", "ID='r1'", "pg"));
	}

	@Test
	void everyProcessorSavesUpdatesAndReadsLobs() throws Exception {
		createLobTables("maria", "/schema/ta_horizon_lob_mysql.sql");
		createLobTables("pg", "/schema/ta_horizon_lob_postgresql.sql");
		// Each processor saves a BLOB and a CLOB twice under the same object ID; the second save
		// must update the row, so the read returns the second content and each table ends with one
		// row per processor.
		for (String processor : PROCESSORS) {
			XlobProcessor xlob = ExeQuery.getLobProcessorClass(processor);
			assertEquals(processor, xlob.getClass().getSimpleName());
			try (Connection conn = ConnectionFactory.getConnection(processor)) {
				StorageBlob blob = new StorageBlob();
				blob.setTableName("TA_HORIZON_BLOB");
				blob.setColumnName("BLOB_CONTENT");
				blob.setObjectId(processor);
				blob.setContent(new ByteArrayInputStream(new byte[] { 1, 2 }));
				xlob.saveUpdateBlob(conn, blob);
				blob.setContent(new ByteArrayInputStream(new byte[] { 3, 4, 5 }));
				xlob.saveUpdateBlob(conn, blob);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The BLOB ID is read from the StorageBlob after saving, since none was set
				// before.
				xlob.getBlob(conn, blob.getId(), out);
				assertArrayEquals(new byte[] { 3, 4, 5 }, out.toByteArray(), processor);

				StorageClob clob = new StorageClob();
				clob.setObjectId(processor);
				clob.setClobContent("first");
				xlob.saveUpdateClob(conn, clob);
				clob.setClobContent("second 第二");
				xlob.saveUpdateClob(conn, clob);
				assertEquals("second 第二", xlob.getClob(conn, clob), processor);
			}
			// StorageClob.isNew()在全局使用的数据库中查找记录
			Access.setDatabaseIdentifier("pg");
			try (Connection pg = ConnectionFactory.getConnection("pg")) {
				StorageClob clob = new StorageClob();
				clob.setObjectId(processor);
				for (String text : new String[] { "first 第一", "second 第二" }) {
					clob.setClobContent(text);
					xlob.saveUpdateClob(pg, clob);
					// No identifier is passed here, so the query runs on the globally set database
					// "pg".
					assertEquals(text, Access.getSingleList("select CLOB_CONTENT from TA_HORIZON_CLOB where ID = ?", params(clob.getId()))
							.get(0), processor);
				}
			} finally {
				// Cleared in finally so that later tests use the default database again.
				Access.setDatabaseIdentifier(null);
			}
		}
		// Seven processors give seven rows in each MariaDB table, which confirms that the second
		// save of each processor updated its row instead of inserting another.
		assertEquals(PROCESSORS.length, Access.getRsCount("select ID from TA_HORIZON_BLOB", null, "maria"));
		assertEquals(PROCESSORS.length, Access.getRsCount("select ID from TA_HORIZON_CLOB", null, "maria"));
	}

	@Test
	void lobReadFailuresReachTheCaller() throws Exception {
		createLobTables("maria", "/schema/ta_horizon_lob_mysql.sql");
		TestDatabases.execute("maria", "insert into TA_HORIZON_BLOB (ID, BLOB_CONTENT) values ('b1', 'abc')");
		XlobProcessor xlob = ExeQuery.getLobProcessorClass("maria");
		try (Connection conn = ConnectionFactory.getConnection("maria")) {
			OutputStream full = new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					// Every write fails, so reading the BLOB into this stream must raise
					// HorizonException rather than hide the IOException.
					throw new IOException("disk full");
				}
			};
			assertThrows(HorizonException.class, () -> xlob.getBlob(conn, "b1", full));
			StorageClob clob = new StorageClob();
			clob.setTableName("NO_SUCH_TABLE");
			clob.setColumnName("CLOB_CONTENT");
			clob.setId("c1");
			// Reading a CLOB from a table that does not exist must also reach the caller as
			// HorizonException.
			assertThrows(HorizonException.class, () -> xlob.getClob(conn, clob));
		}
	}
}
