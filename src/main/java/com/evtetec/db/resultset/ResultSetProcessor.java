/*
 * Contract for turning a whole ResultSet into a List with one element per row. Implementations
 * differ only in the row's shape.
 */
package com.evtetec.db.resultset;

import com.evtetec.db.xlob.XlobProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * 结果集转换器：把ResultSet的每一行转换为List中的一个元素；BLOB字段的值为byte[]
 */
public interface ResultSetProcessor {

	public List getResultSet(ResultSet rs) throws SQLException;

	/**
	 * 结果集中含有CLOB字段时使用：CLOB字段的值由xlob读取为String
	 */
	public List getResultSet(ResultSet rs, XlobProcessor xlob) throws SQLException;
}
