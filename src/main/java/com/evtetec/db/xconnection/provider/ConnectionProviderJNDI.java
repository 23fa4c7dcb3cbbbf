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

        DataSource dataSource = generateDataSource();
        if (dataSource == null) {
            return null;
        }
        try {
            Connection conn = dataSource.getConnection();
            return conn;
        } catch (SQLException sqlEx) {
            throw new HorizonException("未获得数据库连接。(Can't get the database connection) dataSourceName: "+dataSourceName);
        }
    }


    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName.trim();
    }

    private DataSource generateDataSource(){
        DataSourceRegistry registry =  DataSourceRegistryFactory.INSTANCE.getDataSourceRegistry();
        DataSource dataSource = registry.getDataSourceOfTenant(this.dataSourceName);
        return dataSource;
    }
}
