/*
 * Mutable holder for one column's type name, class name, nullability code, size and scale, filled
 * through setters and printed by toString. The int fields start at 0 and the strings at null until
 * they are set.
 */
package com.evtetec.db.module;

/**
 * 表字段信息：Java类名、数据库类型名、是否可空、长度及小数位数
 */
public class TableColumn {
	private String columnClassName;
	private String columnTypeName;
	/**
	 * Kept as a plain int code, with no meaning assigned to its values in this class.
	 */
	private int nullable;
	private int columnSize;
	private int scale;

	public String getColumnClassName() {
		return columnClassName;
	}

	public void setColumnClassName(String columnClassName) {
		this.columnClassName = columnClassName;
	}

	public String getColumnTypeName() {
		return columnTypeName;
	}

	public void setColumnTypeName(String columnTypeName) {
		this.columnTypeName = columnTypeName;
	}

	public int getNullable() {
		return nullable;
	}

	public void setNullable(int nullable) {
		this.nullable = nullable;
	}

	public int getColumnSize() {
		return columnSize;
	}

	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	@Override
	public String toString() {
		// Concatenation prints unset strings as the text null, and every field appears in
		// declaration order.
		return "TableColumn[columnClassName=" + columnClassName + ", columnTypeName=" + columnTypeName
				+ ", nullable=" + nullable + ", columnSize=" + columnSize + ", scale=" + scale + "]";
	}
}
