/*
 * Database-specific HorizonException that takes its cause first and uses the same message rule.
 */
package com.evtetec.exception.extend;

import com.evtetec.exception.HorizonException;

/**
 * 描述数据库操作的异常。
 */
public class DBException extends HorizonException {
	private static final long serialVersionUID = 1L;

	public DBException(Throwable cause, String errorCode, String defaultMessage) {
		super(errorCode, defaultMessage, cause);
	}
}
