/*
 * On a context refresh, hands every configured connection setting to the shared
 * ConnectionProviderFactory instance, one at a time in list order.
 */
package com.evtetec.datasource.init;

import com.evtetec.config.info.DatabaseConnectionInfo;
import com.evtetec.db.xconnection.provider.ConnectionProviderFactory;

import java.util.List;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * 处理saas项目中的数据源信息
 */
public class SaasDataSourceProcessor implements ApplicationListener<ContextRefreshedEvent> {

	/**
	 * Injected through setSaasinfo; if it is still null when a root context refreshes, the
	 * listener throws NullPointerException.
	 */
	private SaasConfigurationInfo	saasinfo;

	public void setSaasinfo(SaasConfigurationInfo saasinfo) {
		this.saasinfo = saasinfo;
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// Only a context without a parent registers settings, so a child context's refresh does
		// not register them again.
		if (event.getApplicationContext().getParent() == null) {

			List<DatabaseConnectionInfo> saasinfos = saasinfo.getDatabaseConnectionInfo();
			// A null or empty list leaves the factory untouched.
			if (saasinfos == null || saasinfos.isEmpty()) {
				return;
			}

			for (DatabaseConnectionInfo info : saasinfos) {
				ConnectionProviderFactory.getInstance().setDatabaseConnectionInfo(info);
			}
		}
	}

}
