/*
 * Integration tests for multi-tenant data sources, run against local PostgreSQL and MariaDB. They
 * check that a JNDI-typed info takes its connections from the registered Tomcat pool, that
 * refreshing a Spring context with SaasDataSourceProcessor registers each configured tenant, and
 * that the JdbcTemplate-based operators send each call to the tenant named in it through
 * DynamicDataSource. The tests change shared singletons (the registry factory and
 * DBOperatorProxy), so each one registers or rewires what it needs before running queries.
 */
package com.evtetec.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtetec.config.info.DatabaseConnectionInfo;
import com.evtetec.datasource.config.impl.DatabaseConnectionInfoImpl;
import com.evtetec.datasource.init.SaasConfigurationInfo;
import com.evtetec.datasource.init.SaasDataSourceProcessor;
import com.evtetec.datasource.registry.DataSourceRegistryFactory;
import com.evtetec.datasource.util.DataSourceContextHolder;
import com.evtetec.db.Access;
import com.evtetec.db.DBConfigInfoHelper;
import com.evtetec.db.DBOperatorProxy;
import com.evtetec.db.TestDatabases;
import com.evtetec.db.access.tx.ExeQueryForUpdate;
import com.evtetec.db.access.tx.ExeUpdateForQuery;
import com.evtetec.db.xconnection.ConnectionFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * JNDI类型的连接、Spring上下文注册租户、JdbcTemplate实现类按租户路由
 */
class TenantDataSourceTest {

	/**
	 * Returns a mutable raw list, the parameter form the Access methods are called with here.
	 */
	private static List params(Object... values) {
		return new ArrayList(Arrays.asList(values));
	}

	@Test
	void jndiTypeTakesTheConnectionFromTheRegisteredPool() throws Exception {
		DatabaseConnectionInfoImpl info = TestDatabases.postgresql("pgPool");
		// Lower-case "jndi" still counts as JNDI because the check ignores case, and maxPoolSize 2
		// goes into the pool's max active count.
		info.setConnectionType("jndi");
		info.setMaxPoolSize(2);
		TestDatabases.register(info);

		org.apache.tomcat.jdbc.pool.DataSource pool = (org.apache.tomcat.jdbc.pool.DataSource) DataSourceRegistryFactory.INSTANCE
				.getDataSourceRegistry().getDataSourceOfTenant("pgPool");
		try (Connection conn = ConnectionFactory.getConnection("pgPool")) {
			// One active connection while this one is open, and none after the try block closes
			// it, shows that the connection was borrowed from the registered pool and then
			// returned to it.
			assertTrue(conn.isValid(5));
			assertEquals(1, pool.getNumActive());
			assertEquals(2, pool.getMaxActive());
		}
		assertEquals(0, pool.getNumActive());
	}

	@Test
	void springContextRefreshRegistersEveryTenant() {
		// SaasConfigurationInfo is used as a lambda that supplies the tenant list; refreshing the
		// context runs the processor, which registers both tenants.
		SaasConfigurationInfo saasinfo = () -> Arrays.<DatabaseConnectionInfo>asList(TestDatabases.postgresql("tenantPg"),
				TestDatabases.mariadb("tenantMaria"));
		try (GenericApplicationContext context = new GenericApplicationContext()) {
			context.registerBean(SaasDataSourceProcessor.class, () -> {
				SaasDataSourceProcessor processor = new SaasDataSourceProcessor();
				processor.setSaasinfo(saasinfo);
				return processor;
			});
			context.refresh();
		}
		// Installs a fresh empty access map so that Access goes back to its default
		// implementations after earlier tests rewired it.
		DBOperatorProxy.getInstance().setTargetAccessMap(new HashMap());

		for (String tenant : new String[] { "tenantPg", "tenantMaria" }) {
			TestDatabases.execute(tenant, "drop table if exists SAAS_DEMO", "create table SAAS_DEMO (NAME varchar(20))");
			Access.executeUpdate("insert into SAAS_DEMO (NAME) values (?)", params(tenant), tenant);
			assertEquals(tenant, Access.getSingleList("select NAME from SAAS_DEMO", null, tenant).get(0));
		}
		// MariaDB is registered with database type MYSQL, and the helper reports that type.
		assertEquals("MYSQL", DBConfigInfoHelper.getDatabaseType("tenantMaria"));
	}

	@Test
	void jdbcTemplateOperatorsAreRoutedToEachTenant() {
		DynamicDataSource dynamicDataSource = new DynamicDataSource();
		// An empty target map is given first, and the factory is pointed at this DynamicDataSource
		// before registering, so each new pool is added to it as a routing target.
		dynamicDataSource.setTargetDataSources(new HashMap<Object, Object>());
		DataSourceRegistryFactory.INSTANCE.setDynamicDataSource(dynamicDataSource);
		TestDatabases.register(TestDatabases.postgresql("txPg"), TestDatabases.mariadb("txMaria"));
		new com.evtetec.db.access.tx.ExeQuery().setJdbcTemplate(new JdbcTemplate(dynamicDataSource));
		Map<String, String> operators = new HashMap<String, String>();
		operators.put("query", com.evtetec.db.access.tx.ExeQuery.class.getName());
		operators.put("update", com.evtetec.db.access.tx.ExeUpdate.class.getName());
		// Maps the "query" and "update" operators to the tx classes, so that the Access calls
		// below run through the JdbcTemplate over the dynamic data source.
		DBOperatorProxy.getInstance().update(null, operators);

		for (String tenant : new String[] { "txPg", "txMaria" }) {
			Map<String, List<?>> sqls = new LinkedHashMap<String, List<?>>();
			sqls.put("drop table if exists TX_DEMO", null);
			sqls.put("create table TX_DEMO (ID integer, NAME varchar(20))", null);
			Access.executeUpdate(sqls, tenant);
			for (int i = 1; i <= 3; i++) {
				// Each row's NAME becomes tenant + "-" + i, for example "txPg-2", through the
				// translated HZSQL_CONCAT.
				Access.executeUpdate("insert into TX_DEMO (ID, NAME) values (?, HZSQL_CONCAT(?, ?))", params(i, tenant, "-" + i), tenant);
			}
		}
		for (String tenant : new String[] { "txPg", "txMaria" }) {
			List maps = Access.getMultiMap("select ID, NAME from TX_DEMO where ID > ? order by ID", params(2), tenant);
			// The map key is the lower-case "name", as both drivers report it for an unquoted
			// column.
			assertEquals(tenant + "-3", ((Map) maps.get(0)).get("name"));
			// Page 2 of size 2 over IDs 1 to 3 holds only ID 3, and its second column is tenant +
			// "-3".
			List page = Access.getPagingList("select ID, NAME from TX_DEMO order by ID", null, 2, 2, tenant);
			assertEquals(tenant + "-3", ((List) page.get(0)).get(1));
			assertEquals(3, Access.getRsCount("select ID from TX_DEMO where NAME like ? order by ID", params(tenant + "%"), tenant));
		}

		// 查询后在同一事务、同一连接上更新：回滚时都不生效，提交时生效
		DataSourceContextHolder.setDataSourceType("txPg");
		TransactionTemplate transaction = new TransactionTemplate(new DataSourceTransactionManager(dynamicDataSource));
		// The first pass rolls back and the second commits, so the NAME of row 1 reads "txPg-1"
		// after the first pass and "changed" after the second.
		for (boolean rollback : new boolean[] { true, false }) {
			transaction.executeWithoutResult(status -> {
				Map result = new ExeQueryForUpdate().getMultiMap("txPg", "select ID from TX_DEMO where ID = ? for update", params(1));
				assertEquals(1, ((List) result.get(ExeQueryForUpdate.RESULT_LIST)).size());
				LinkedHashMap sqls = new LinkedHashMap();
				sqls.put("update TX_DEMO set NAME = ? where ID = ?", params("changed", 1));
				new ExeUpdateForQuery().executeMultiUpdateForQuery("txPg", sqls, (Connection) result.get(ExeQueryForUpdate.CONN_KEY), false);
				if (rollback) {
					status.setRollbackOnly();
				}
			});
			assertEquals(rollback ? "txPg-1" : "changed", Access.getSingleList("select NAME from TX_DEMO where ID = ?", params(1), "txPg").get(0));
		}
	}
}
