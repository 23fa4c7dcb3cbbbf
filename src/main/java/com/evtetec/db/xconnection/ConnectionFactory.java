/*
 * Resolves a database identifier to a connection. A null or blank identifier falls back to the
 * configured default, and the trimmed identifier is recorded in DataSourceContextHolder. The
 * shared ConnectionProviderFactory then supplies the provider whose getConnection result is
 * returned. getDefaultConnection takes the same path.
 */
package com.evtetec.db.xconnection;

import com.evtetec.datasource.util.DataSourceContextHolder;
import com.evtetec.db.DBConfigInfoHelper;
import com.evtetec.db.xconnection.provider.ConnectionProvider;
import com.evtetec.db.xconnection.provider.ConnectionProviderFactory;

import java.sql.Connection;

public class ConnectionFactory {
    private ConnectionFactory() {

    }

    /**
     * 数据库连接标识；为空（包括"" 和null)，表示使用默认的数据库配置信息。<br>
     * 数据库连接标识区分大小写。
     */
    public static Connection getConnection(String identifier) throws InvalidIdentifierException {
        if (identifier == null || identifier.trim().length() == 0) {
            identifier = DBConfigInfoHelper.getDefaultDatabaseIdentifier();
        }
        // Trimming comes before the context is set and before the lookup, so " prod " and "prod"
        // reach the same provider, while letter case is kept as given.
        identifier = identifier.trim();
        //设置当前租户对应的代码
        DataSourceContextHolder.setDataSourceType(identifier);
        ConnectionProviderFactory cpFactory = ConnectionProviderFactory.getInstance();
        ConnectionProvider cp = cpFactory.getConnectionProvider(identifier);
        if (cp != null) {
            return cp.getConnection();
        } else {
            throw new InvalidIdentifierException("没有相应标识对应的数据库配置信息；请注意该标识区分大小写。(No suited db-config-info with the appointed identifier; Attention: the identifier is sensitive case)。identifier：" + identifier);
        }
    }

    public static Connection getDefaultConnection() throws InvalidIdentifierException {
        String defaultIdentifier = DBConfigInfoHelper.getDefaultDatabaseIdentifier();
        return ConnectionFactory.getConnection(defaultIdentifier);
    }
}
