/*
 * Signals a failure while registering a data source, passing an error code, an optional default
 * message and an optional cause to HorizonException.
 */
package com.evtetec.exception;

/**
 * 描述数据源注册期间抛出的异常.
 */
public class DataSourceRegistryException extends HorizonException {
	private static final long serialVersionUID = -7765655688299199245L;

	public DataSourceRegistryException(String errorCode) {
		// Delegates with a null default message.
		this(errorCode, null);
	}

	public DataSourceRegistryException(String errorCode, String defaultMessage) {
		super(errorCode, defaultMessage);
	}

	public DataSourceRegistryException(Throwable cause, String errorCode) {
		super(errorCode, cause);
	}

	public DataSourceRegistryException(Throwable cause, String errorCode, String defaultMessage) {
		super(errorCode, defaultMessage, cause);
	}
}
