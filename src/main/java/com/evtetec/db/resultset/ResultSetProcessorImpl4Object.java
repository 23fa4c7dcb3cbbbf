/*
 * Maps each row to a new instance of dataObjectClass through Spring's BeanPropertyRowMapper. CLOB
 * columns are optionally read as String by the supplied XlobProcessor, and all other columns keep
 * the mapper's own type conversion.
 */
package com.evtetec.db.resultset;

import com.evtetec.db.xlob.XlobProcessor;

import java.beans.PropertyDescriptor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;

/**
 * 每一行转换为一个dataObjectClass的对象：字段按同名属性赋值（不区分大小写，忽略下划线），
 * 并转换为属性的类型；没有对应属性的字段被忽略
 */
public class ResultSetProcessorImpl4Object implements ResultSetProcessor {

	/**
	 * Must be set before getResultSet, because the mapper is built from it on every call.
	 */
	private Class dataObjectClass;

	public void setDataObjectClass(Class dataObjectClass) {
		this.dataObjectClass = dataObjectClass;
	}

	public List getResultSet(ResultSet rs) throws SQLException {
		return getResultSet(rs, null);
	}

	public List getResultSet(ResultSet rs, final XlobProcessor xlob) throws SQLException {
		// A mapper is created per call, so a later setDataObjectClass affects only later calls.
		BeanPropertyRowMapper rowMapper = new BeanPropertyRowMapper(dataObjectClass) {
			@Override
			protected Object getColumnValue(ResultSet rs, int index, PropertyDescriptor pd) throws SQLException {
				// The CLOB check is repeated here rather than shared, because this override has a
				// different signature that carries a PropertyDescriptor.
				if (xlob != null && rs.getMetaData().getColumnType(index) == Types.CLOB) {
					return xlob.getClobContent(rs.getClob(index));
				}
				// The parent reads the value converted to the target property's type.
				return super.getColumnValue(rs, index, pd);
			}
		};
		return new RowMapperResultSetExtractor(rowMapper).extractData(rs);
	}
}
