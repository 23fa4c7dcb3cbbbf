/*
 * Maps each row with Spring's ColumnMapRowMapper, whose case-insensitive map keeps column order,
 * but reads values through the List implementation's reader so CLOB handling matches.
 */
package com.evtetec.db.resultset;

import com.evtetec.db.xlob.XlobProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;

/**
 * 每一行转换为一个Map：键为字段名（查找时不区分大小写，按字段顺序），值为字段的值
 */
public class ResultSetProcessorImpl4Map implements ResultSetProcessor {

	public List getResultSet(ResultSet rs) throws SQLException {
		return getResultSet(rs, null);
	}

	public List getResultSet(ResultSet rs, final XlobProcessor xlob) throws SQLException {
		// A new anonymous mapper is built on each call so that it captures this call's xlob.
		ColumnMapRowMapper rowMapper = new ColumnMapRowMapper() {
			@Override
			protected Object getColumnValue(ResultSet rs, int index) throws SQLException {
				return ResultSetProcessorImpl4List.getColumnValue(rs, index, xlob);
			}
		};
		// The extractor advances the ResultSet itself and adds one mapped row per next(). An empty
		// set gives an empty list.
		return new RowMapperResultSetExtractor(rowMapper).extractData(rs);
	}
}
