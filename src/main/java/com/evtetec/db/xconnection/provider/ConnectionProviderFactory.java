/*
 * Keeps one process-wide registry mapping each identifier to its DatabaseConnectionInfo and to a
 * ConnectionProvider built from it. setDatabaseConnectionInfo must run before any lookup, since it
 * fills both maps, records the default entry and registers a data source with
 * DataSourceRegistryFactory. Later lookups only read the maps, and distoryDatabaseInfo removes an
 * identifier from both.
 */
package com.evtetec.db.xconnection.provider;

import com.evtetec.config.info.DatabaseConnectionInfo;
import com.evtetec.datasource.registry.DataSourceRegistryFactory;
import com.evtetec.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConnectionProviderFactory {
    private static final ConnectionProviderFactory cp;

    static {
        cp = new ConnectionProviderFactory();
    }

    /**
     * The maps are static, so every caller shares them, although access always goes through the
     * single instance.
     */
    private static final Map<String, ConnectionProvider> mapConnectionProvider;
    private static final Map<String, DatabaseConnectionInfo> mapDatabaseConnectionInfo;

    static {
        mapConnectionProvider = new HashMap<>();
        mapDatabaseConnectionInfo = new HashMap<>();
    }

    /**
     * If several infos are flagged default, in one call or across calls, the last one processed
     * overwrites these two fields.
     */
    private ConnectionProvider defaultConnectionProvider;
    private String defaultConnectionIdentifier;

    public static ConnectionProviderFactory getInstance() {
        return cp;
    }

    public void setDatabaseConnectionInfo(DatabaseConnectionInfo... connectionInfos) {
        // A null array returns at once and changes nothing; a repeated identifier replaces its
        // earlier entries in both maps.
        if (connectionInfos == null) {
            return;
        }
        for (DatabaseConnectionInfo connectionInfo : connectionInfos) {
            String identifier = connectionInfo.getIdentifier();
            ConnectionProvider provider = this.createProvider(connectionInfo);
            if (connectionInfo.isDefault()) {
                this.defaultConnectionIdentifier = identifier;
                this.defaultConnectionProvider = provider;
            }
            mapConnectionProvider.put(connectionInfo.getIdentifier(), provider);
            mapDatabaseConnectionInfo.put(identifier, connectionInfo);

            /**加载数据源到内存*/
            DataSourceRegistryFactory.INSTANCE.createDataSourceRegistry(connectionInfo);
        }
    }

    private ConnectionProvider createProvider(DatabaseConnectionInfo dbConnInfo) {
        ConnectionProvider provider ;
        // JNDI-type entries use the identifier as the data source name; all others connect with
        // the info's driver, URL and credentials.
        if(dbConnInfo.isJndiConnectionType()){
            ConnectionProviderJNDI jndiProvider = new ConnectionProviderJNDI();
            jndiProvider.setDataSourceName(dbConnInfo.getIdentifier());
            provider = jndiProvider;
        }else {
            ConnectionProviderJDBC jdbcProvider = new ConnectionProviderJDBC();
            jdbcProvider.setDriverClass(dbConnInfo.getDriverClass());
            jdbcProvider.setUrl(dbConnInfo.getUrl());
            jdbcProvider.setUserName(dbConnInfo.getUserName());
            jdbcProvider.setUserPassword(dbConnInfo.getUserPassword());
            provider = jdbcProvider;
        }
        return  provider;
    }

    public ConnectionProvider getConnectionProvider(String identifier) {
        // The default identifier is answered from the cached provider; any other identifier, or
        // the default after its provider was cleared, goes to the map, where an unknown or removed
        // key yields null.
        if (this.defaultConnectionIdentifier != null && this.defaultConnectionIdentifier.equals(identifier) && defaultConnectionProvider != null) {
            return defaultConnectionProvider;
        }
        return mapConnectionProvider.get(identifier);
    }

    public DatabaseConnectionInfo getDatabaseConnectionInfo(String identifier) {
        return mapDatabaseConnectionInfo.get(identifier);
    }

    public DatabaseConnectionInfo getDefaultDatabaseConnectionInfo() {
        return mapDatabaseConnectionInfo.get(this.defaultConnectionIdentifier);
    }

    public List<DatabaseConnectionInfo> getAllDatabaseConnectionInfo() {
        List<DatabaseConnectionInfo> list = new ArrayList<>();
        Iterator<Map.Entry<String, DatabaseConnectionInfo>> iterator = mapDatabaseConnectionInfo.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DatabaseConnectionInfo> entry = iterator.next();
            String key = entry.getKey();
            // Only entries whose key passes StringUtil.hasValue are listed, in HashMap iteration
            // order, which is unspecified.
            if (StringUtil.hasValue( key)) {
                list.add(entry.getValue());
            }
        }
        return list;
    }

    /**
     * 销毁租户信息。
     */
    public void distoryDatabaseInfo(String identifier) {
        // Only the cached default provider is cleared; defaultConnectionIdentifier stays set, and
        // the data source registered at load time is not touched here.
        mapDatabaseConnectionInfo.remove(identifier);
        mapConnectionProvider.remove(identifier);
        if (identifier != null && identifier.equals(this.defaultConnectionIdentifier)) {
            this.defaultConnectionProvider = null;
        }
    }
}
