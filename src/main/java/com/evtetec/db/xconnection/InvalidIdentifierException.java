/*
 * Signals that a database identifier has no matching configuration; the no-argument form carries a
 * fixed message for a null or blank identifier.
 */
package com.evtetec.db.xconnection;

import com.evtetec.exception.HorizonException;

public class InvalidIdentifierException extends HorizonException {

    private static final long serialVersionUID = 1L;

    public InvalidIdentifierException() {
        this("非法的数据库标识：null或空白字符串(Invalid database identifier: null or empty)");
    }

    public InvalidIdentifierException(String msg) {
        super(msg);
    }
}
