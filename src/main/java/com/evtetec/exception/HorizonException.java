/*
 * Unchecked exception whose message is the default message when one is given and otherwise the
 * error code. The error code is not kept anywhere else.
 */
package com.evtetec.exception;

/**
 * 平台的运行时异常；消息为默认消息，没有默认消息时为错误码。
 */
public class HorizonException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public HorizonException(String message) {
		super(message);
	}

	public HorizonException(String message, Throwable cause) {
		super(message, cause);
	}

	public HorizonException(String errorCode, String defaultMessage) {
		// For example, errorCode "E01" with a null default message gives the message "E01".
		super(defaultMessage != null ? defaultMessage : errorCode);
	}

	public HorizonException(String errorCode, String defaultMessage, Throwable cause) {
		super(defaultMessage != null ? defaultMessage : errorCode, cause);
	}
}
