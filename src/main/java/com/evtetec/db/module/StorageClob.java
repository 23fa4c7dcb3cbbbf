package com.evtetec.db.module;

import com.evtetec.db.Access;
import com.evtetec.exception.HorizonException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 存储大文本字段
 */
public class StorageClob implements Serializable {
	private static final long	serialVersionUID	= 1L;

	/**
	 * 对象标识Id.
	 */
	private String				objectId;

	/**
	 * 文本内容.
	 */
	private String				clobContent;

	/**
	 * 对象所属的数据表.
	 */
	private String				tableName;

	/**
	 * Clob内容所属的数据表字段.
	 */
	private String				columnName;

	/**
	 * 主键Id.
	 */
	private String				id;

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 判断对象是新创建的对象，还是已经存在的对象.
	 * 
	 * @return true-新创建； false-已存在；
	 */
	public boolean isNew() {
		String id = getId();
		boolean isOk = ((id == null) || (id.trim().length() == 0));

		if (isOk) {
			return isOk;
		}

		if (tableName == null) {
			throw new HorizonException("包含Clob字段的表名为null(The tableName is null)，请调用setTableName(String)方法设置表名。");
		}

		if (columnName == null) {
			throw new HorizonException("Clob字段名为null(The columnName is null)，请调用setColumnName(String)方法设置Clob字段名。");
		}

		// 判断Id记录是否存在
		String sql = "select * from " + tableName + " where id=?";
		List lstConditions = new ArrayList(1);
		lstConditions.add(id);

		int count = Access.getRsCount(sql, lstConditions);
		isOk = count == 0;

		return isOk;
	}

	/**
	 * @return the objectId
	 */
	public String getObjectId() {
		return objectId;
	}

	/**
	 * @param objectId
	 *            the objectId to set
	 */
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	/**
	 * @return the clobContent
	 */
	public String getClobContent() {
		return clobContent;
	}

	/**
	 * @param clobContent
	 *            the clobContent to set
	 */
	public void setClobContent(String clobContent) {
		this.clobContent = clobContent;
	}

	/**
	 * @return the tableName
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * @param tableName
	 *            the tableName to set
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * @return the columnName
	 */
	public String getColumnName() {
		return columnName;
	}

	/**
	 * @param columnName
	 *            the columnName to set
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
}
