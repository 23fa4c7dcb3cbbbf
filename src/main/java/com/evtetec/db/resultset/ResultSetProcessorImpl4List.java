/*
 * Turns each row into a List of column values in column order. The static value reader is shared
 * with the Map implementation.
 */
package com.evtetec.db.resultset;

import com.evtetec.db.xlob.XlobProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.support.JdbcUtils;

/**
 * 每一行转换为一个List，元素为各字段的值（按字段顺序）
 */
public class ResultSetProcessorImpl4List implements ResultSetProcessor {

	public List getResultSet(ResultSet rs) throws SQLException {
		// With no XlobProcessor, CLOB columns go through JdbcUtils like every other column.
		return getResultSet(rs, null);
	}

	public List getResultSet(ResultSet rs, XlobProcessor xlob) throws SQLException {
		List rows = new ArrayList();
		// The column count is read once, and an empty result set gives an empty list.
		int columnCount = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			List row = new ArrayList(columnCount);
			// JDBC column indexes start at 1.
			for (int column = 1; column <= columnCount; column++) {
				row.add(getColumnValue(rs, column, xlob));
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * 取字段的值：有xlob时CLOB字段由它读取为String，其余（BLOB为byte[]）由JdbcUtils读取
	 */
	static Object getColumnValue(ResultSet rs, int column, XlobProcessor xlob) throws SQLException {
		// The metadata type is checked for every value, so only columns reported as CLOB use the
		// xlob reader.
		if (xlob != null && rs.getMetaData().getColumnType(column) == Types.CLOB) {
			return xlob.getClobContent(rs.getClob(column));
		}
		// Spring's JdbcUtils reads a Blob as byte[] and a Clob as String.
		return JdbcUtils.getResultSetValue(rs, column);
	}
}
