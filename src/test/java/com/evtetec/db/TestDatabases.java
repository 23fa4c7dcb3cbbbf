/*
 * Test fixture that builds connection infos for the local PostgreSQL and MariaDB, registers them
 * the way an application would, and runs SQL statements or resource scripts against a registered
 * identifier. Every info gets connection type JDBC and the common LOB processor, and tests change
 * individual fields before registering.
 */
package com.evtetec.db;

import com.evtetec.datasource.config.impl.DatabaseConnectionInfoImpl;
import com.evtetec.db.xconnection.provider.ConnectionProviderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * 测试用的本机PostgreSQL和MariaDB（由.ci/run启动；数据库、用户、密码均为evtetec），
 * 可用系统属性pg.url、pg.user、pg.password、mariadb.url、mariadb.user、mariadb.password覆盖
 */
public final class TestDatabases {
	private TestDatabases() {
	}

	/** 查询结果的对象形式：ID、NAME两列 */
	public static class Row {
		private int id;
		private String name;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * The system properties override the defaults shown, so other servers can be used without
	 * changing code.
	 */
	public static DatabaseConnectionInfoImpl postgresql(String identifier) {
		return info(identifier, "POSTGRESQL", "org.postgresql.Driver",
				System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/evtetec"),
				System.getProperty("pg.user", "evtetec"), System.getProperty("pg.password", "evtetec"));
	}

	public static DatabaseConnectionInfoImpl mariadb(String identifier) {
		return info(identifier, "MYSQL", "org.mariadb.jdbc.Driver",
				System.getProperty("mariadb.url", "jdbc:mariadb://127.0.0.1:3306/evtetec"),
				System.getProperty("mariadb.user", "evtetec"), System.getProperty("mariadb.password", "evtetec"));
	}

	private static DatabaseConnectionInfoImpl info(String identifier, String type, String driver, String url,
			String user, String password) {
		DatabaseConnectionInfoImpl info = new DatabaseConnectionInfoImpl();
		info.setIdentifier(identifier);
		info.setDatabaseType(type);
		info.setConnectionType("JDBC");
		info.setDriverClass(driver);
		info.setUrl(url);
		info.setUserName(user);
		info.setUserPassword(password);
		info.setLobProcessorClass("com.evtetec.db.xlob.CommonXlobProcessor");
		// 16 KiB, that is 16384, as the LOB buffer size.
		info.setLobBufferSize(16 * 1024);
		return info;
	}

	/** 注册数据库配置信息，并像调用者那样以默认实现类装配Access */
	public static void register(DatabaseConnectionInfoImpl... infos) {
		ConnectionProviderFactory.getInstance().setDatabaseConnectionInfo(infos);
		// Replacing the access map with an empty one resets any operator wiring done by an earlier
		// test.
		DBOperatorProxy.getInstance().setTargetAccessMap(new HashMap());
	}

	public static void execute(String identifier, String... sqls) {
		for (String sql : sqls) {
			// Each statement runs on its own with null parameters.
			Access.executeUpdate(sql, null, identifier);
		}
	}

	/** 逐条执行随主代码发布的建表脚本（src/main/resources） */
	public static void runScript(String identifier, String resource) throws IOException {
		try (InputStream in = TestDatabases.class.getResourceAsStream(resource)) {
			// Strips whole lines starting with "--" and then splits on every ";", so a statement
			// must not contain a semicolon, even inside a string literal. A script resource that
			// cannot be found makes in null, and the read fails.
			String script = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
			for (String sql : script.split(";")) {
				if (!sql.isBlank()) {
					execute(identifier, sql.trim());
				}
			}
		}
	}
}
