/*
 * Builds one parameterised INSERT per table entry and passes the ordered statements with their
 * parameter lists to exeUpdate under the given database identifier. Column order in each statement
 * follows the record map's iteration order.
 */
package com.evtetec.db.access.def;

import com.evtetec.db.access.IObject2Database;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 把表名与记录（字段名-值的Map）组成的集合插入到数据库中；所有记录在同一事务中保存，全部成功或全部回滚
 */
public class Object2Database implements IObject2Database
{
	private ExeUpdate exeUpdate = new ExeUpdate();

	/**
	 * @param dbIdentifier
	 *            数据库标识
	 * @param mapTableNameAndDataObjects
	 *            键为表名，值为一条记录（Map：键为字段名，值为字段值）
	 * @return true，保存成功；失败时抛出HorizonException，包含执行的SQL
	 */
	public boolean saveObjectData(String dbIdentifier, Map<String, ? extends Object> mapTableNameAndDataObjects)
	{
		// The LinkedHashMap keeps the statements in the input map's iteration order. Keying by SQL
		// text is unique here because each statement carries a distinct table name.
		LinkedHashMap mapSqlParameters = new LinkedHashMap();
		Iterator it = mapTableNameAndDataObjects.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();
			// A value that is not a Map fails here with a ClassCastException.
			Map dicRecord = (Map) entry.getValue();

			StringBuffer columns = new StringBuffer();
			StringBuffer marks = new StringBuffer();
			List lstParameters = new ArrayList(dicRecord.size());
			Iterator itColumn = dicRecord.entrySet().iterator();
			while (itColumn.hasNext())
			{
				Map.Entry column = (Map.Entry) itColumn.next();
				// The parameter count doubles as the first-column test, so a comma goes before
				// every column but the first.
				if (lstParameters.size() > 0)
				{
					columns.append(",");
					marks.append(",");
				}
				columns.append(column.getKey());
				marks.append("?");
				lstParameters.add(column.getValue());
			}
			// For example, table USERS with {ID=1, NAME=a} gives "INSERT INTO USERS(ID,NAME)
			// VALUES(?,?)" with [1, a]. An empty record gives "INSERT INTO USERS() VALUES()".
			mapSqlParameters.put("INSERT INTO " + entry.getKey() + "(" + columns + ") VALUES(" + marks + ")", lstParameters);
		}
		return exeUpdate.executeUpdate(dbIdentifier, mapSqlParameters);
	}
}
