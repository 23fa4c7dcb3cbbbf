/*
 * Obtains connections from a tenant's DataSource, fetched on each call from
 * DataSourceRegistryFactory's registry under the trimmed name the factory set.
 */
package com.evtetec.db.xconnection.provider;

import com.evtetec.datasource.registry.DataSourceRegistry;
import com.evtetec.datasource.registry.DataSourceRegistryFactory;
import com.evtetec.exception.HorizonException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

class ConnectionProviderJNDI implements ConnectionProvider {
    private String dataSourceName;

    public Connection getConnection() {

        DataSource dataSource = lookupDataSource();
        if (dataSource == null) {
            // A missing data source yields null rather than an exception, so
            // ConnectionFactory.getConnection can return null.
            return null;
        }
        try {
            return dataSource.getConnection();
        } catch (SQLException sqlEx) {
            // The SQLException is not attached as a cause; only the data source name reaches the
            // message.
            throw new HorizonException("未获得数据库连接。(Can't get the database connection) dataSourceName: "+dataSourceName);
        }
    }


    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName.trim();
    }

    private DataSource lookupDataSource(){
        DataSourceRegistry registry =  DataSourceRegistryFactory.INSTANCE.getDataSourceRegistry();
        return registry.getDataSourceOfTenant(this.dataSourceName);
    }
}
