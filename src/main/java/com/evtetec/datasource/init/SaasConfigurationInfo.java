/*
 * Supplies the connection settings that SaasDataSourceProcessor registers after a context refresh.
 */
package com.evtetec.datasource.init;

import com.evtetec.config.info.DatabaseConnectionInfo;

import java.util.List;

public interface SaasConfigurationInfo {

	List<DatabaseConnectionInfo> getDatabaseConnectionInfo();
}
