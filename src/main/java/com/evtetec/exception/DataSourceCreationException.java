/*
 * Signals a failure while creating a data source, passing an error code, an optional default
 * message and an optional cause to HorizonException.
 */
package com.evtetec.exception;

/**
 * 描述数据源创建的异常。
 */
public class DataSourceCreationException extends HorizonException {
	private static final long serialVersionUID = -4211956277706156746L;

	public DataSourceCreationException(String errorCode) {
		// Delegates with a null default message.
		this(errorCode, null);
	}

	public DataSourceCreationException(String errorCode, String defaultMessage) {
		super(errorCode, defaultMessage);
	}

	public DataSourceCreationException(Throwable cause, String errorCode, String defaultMessage) {
		super(errorCode, defaultMessage, cause);
	}

	public DataSourceCreationException(Throwable cause, String errorCode) {
		super(errorCode, cause);
	}
}
