/*
 * Integration tests for basic setup: registering several infos and looking them up by identifier
 * until one is destroyed, getting connections by identifier or by default, running TEST.main on a
 * PostgreSQL table and checking its printed output, and generating UUID strings. Each test
 * registers its own infos, because the provider factory is a shared singleton.
 */
package com.evtetec.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtetec.datasource.config.impl.DatabaseConnectionInfoImpl;
import com.evtetec.db.xconnection.ConnectionFactory;
import com.evtetec.db.xconnection.InvalidIdentifierException;
import com.evtetec.db.xconnection.provider.ConnectionProviderFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * 注册数据库、获取连接、TEST.main、getUUID
 */
class BasicJobsTest {

	@Test
	void mainPrintsTheColumnsOfTwDemo() throws Exception {
		// The PostgreSQL info supplies only the URL and credentials; the table is created over a
		// plain DriverManager connection, without the library.
		DatabaseConnectionInfoImpl pg = TestDatabases.postgresql("system");
		try (Connection conn = DriverManager.getConnection(pg.getUrl(), pg.getUserName(), pg.getUserPassword());
				Statement stmt = conn.createStatement()) {
			stmt.execute("drop table if exists TW_DEMO");
			stmt.execute("create table TW_DEMO (ID integer not null, NAME varchar(40), AMOUNT numeric(10,2))");
		}
		// TEST.main is expected to read these system properties to connect.
		System.setProperty("db.type", "POSTGRESQL");
		System.setProperty("db.driver", pg.getDriverClass());
		System.setProperty("db.url", pg.getUrl());
		System.setProperty("db.user", pg.getUserName());
		System.setProperty("db.password", pg.getUserPassword());

		// Standard output is captured and restored in finally, so a failure inside main does not
		// leave it redirected.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			TEST.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// One line per column of TW_DEMO, with PostgreSQL's lower-case column names and its type
		// names, such as int4 for integer.
		String[] lines = printed.toString(StandardCharsets.UTF_8).trim().split("\\R");
		assertEquals(3, lines.length, printed.toString());
		assertTrue(lines[0].startsWith("id===") && lines[0].contains("int4"), lines[0]);
		assertTrue(lines[1].startsWith("name===") && lines[1].contains("columnSize=40"), lines[1]);
		assertTrue(lines[2].startsWith("amount===") && lines[2].contains("numeric")
				&& lines[2].contains("scale=2"), lines[2]);
	}

	@Test
	void registeredInfosAreLookedUpByIdentifierUntilDestroyed() {
		DatabaseConnectionInfoImpl pg = TestDatabases.postgresql("pgMain");
		pg.setIsDefault(true);
		DatabaseConnectionInfoImpl maria = TestDatabases.mariadb("mariaSecond");
		// A LOB processor class name and buffer size set here must come back unchanged from
		// DBConfigInfoHelper for this identifier.
		maria.setLobProcessorClass("com.evtetec.db.xlob.XlobProcessorImpl4DM");
		maria.setLobBufferSize(4096);
		TestDatabases.register(pg, maria);

		assertEquals("pgMain", DBConfigInfoHelper.getDefaultDatabaseIdentifier());
		assertEquals("POSTGRESQL", DBConfigInfoHelper.getDatabaseType("pgMain"));
		assertEquals("MYSQL", DBConfigInfoHelper.getDatabaseType("mariaSecond"));
		assertEquals("com.evtetec.db.xlob.XlobProcessorImpl4DM", DBConfigInfoHelper.getLobProcessorClass("mariaSecond"));
		assertEquals(4096, DBConfigInfoHelper.getLobBufferSize("mariaSecond"));
		assertEquals(maria, DBConfigInfoHelper.getDatabaseConnectionInfo("mariaSecond"));
		assertTrue(DBConfigInfoHelper.getAllDatabaseConnectionInfo().contains(pg));
		// Identifiers are matched by exact case, so "PGMAIN" does not find "pgMain".
		assertThrows(InvalidIdentifierException.class, () -> DBConfigInfoHelper.getDatabaseType("PGMAIN"));

		// After destroying the info, the helper lookups, getConnection and getConnectionProvider
		// all fail or return null for that identifier.
		ConnectionProviderFactory.getInstance().distoryDatabaseInfo("mariaSecond");
		assertThrows(InvalidIdentifierException.class, () -> DBConfigInfoHelper.getLobBufferSize("mariaSecond"));
		assertThrows(InvalidIdentifierException.class, () -> ConnectionFactory.getConnection("mariaSecond"));
		assertNull(ConnectionProviderFactory.getInstance().getConnectionProvider("mariaSecond"));
	}

	@Test
	void connectionsComeForAnIdentifierAndForTheDefault() throws Exception {
		DatabaseConnectionInfoImpl maria = TestDatabases.mariadb("mariaDefault");
		maria.setIsDefault(true);
		TestDatabases.register(maria, TestDatabases.postgresql("pgOther"));

		try (Connection conn = ConnectionFactory.getConnection("pgOther")) {
			assertEquals("PostgreSQL", conn.getMetaData().getDatabaseProductName());
		}
		// Both a null and a blank identifier fall back to the default info, here the MariaDB one.
		for (String identifier : new String[] { null, "  " }) {
			try (Connection conn = ConnectionFactory.getConnection(identifier)) {
				assertEquals("MariaDB", conn.getMetaData().getDatabaseProductName());
			}
		}
		try (Connection conn = ConnectionFactory.getDefaultConnection()) {
			assertTrue(conn.isValid(5));
		}
	}

	@Test
	void uuidsAreDistinct() {
		String first = Access.getUUID();
		// Each UUID has 32 characters, and two calls give different values.
		assertEquals(32, first.length());
		assertNotEquals(first, Access.getUUID());
	}
}
