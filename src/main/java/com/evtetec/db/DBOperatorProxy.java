/*
 * Singleton that chooses which operator objects Access uses and installs them there. It starts
 * with default implementations. init reads optional class names under the keys query, update and
 * saveobject, creates by reflection any that differ from the defaults, then pushes all five
 * operators into Access. init runs when setTargetAccessMap is called or when an observed
 * Observable passes a Map to update.
 */
package com.evtetec.db;

import com.evtetec.db.access.IExeQuery;
import com.evtetec.db.access.IExeQueryForUpdate;
import com.evtetec.db.access.IExeUpdate;
import com.evtetec.db.access.IExeUpdateForQuery;
import com.evtetec.db.access.IObject2Database;
import com.evtetec.db.access.def.ExeQuery;
import com.evtetec.db.access.def.ExeQueryForUpdate;
import com.evtetec.db.access.def.ExeUpdate;
import com.evtetec.db.access.def.ExeUpdateForQuery;
import com.evtetec.db.access.def.Object2Database;
import com.evtetec.exception.extend.DBException;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 此类为DB的操作提供动态选择实现类的控制
 * 根据配置的类名（query、update、saveobject）创建相应实现类，并设置到Access中
 */
public class DBOperatorProxy implements Observer{
	private static Logger LOGGER = LoggerFactory.getLogger(DBOperatorProxy.class);

	
	public void setTargetAccessMap(Map targetAccessMap) {
		this.targetAccessMap = targetAccessMap;
		this.init(this.targetAccessMap);
	}

	/**
	 * volatile makes getInstance's unlocked first check see a fully constructed instance.
	 */
	private static volatile DBOperatorProxy instance;
	private IExeQuery baseExeQuery=new ExeQuery();
	private IExeUpdate baseExeUpdate=new ExeUpdate();
	private IObject2Database baseObject2Database=new Object2Database();
	
	private IExeUpdateForQuery baseExeUpdateForQuery;
	
	private IExeQueryForUpdate baseExeQueryForUpdate=new ExeQueryForUpdate();
	
	
	private Map targetAccessMap;

	/**
	 * 获取单例
	 * @return
	 */
	public static DBOperatorProxy getInstance(){
		// Double-checked locking: the lock is taken only while no instance exists, and the second
		// check inside it stops two threads from each creating one.
		if(instance!=null)
			return instance;
		else
			synchronized (DBOperatorProxy.class) {
				if(instance==null)
					instance=new DBOperatorProxy();
			}
		return instance;
	}
	
	private DBOperatorProxy() {
		baseExeUpdateForQuery=new ExeUpdateForQuery();
	}
	
	//观察响应
	@Override
	public void update(Observable o, Object arg) {
		// Arguments that are not Maps, including null, are ignored.
		if(arg instanceof Map){
			Map m=(Map) arg;
			init(m);
		}
	}
	
	private void init(Map map){
		String classNameQuery=(String) map.get("query");
		String classNameUpdate=(String) map.get("update");
		String classNameSaveObject=(String) map.get("saveobject");
		
		//配置的类名与默认实现不同时才替换实现类
		if(classNameQuery!=null&&!ExeQuery.class.getName().equals(classNameQuery))
			baseExeQuery=(IExeQuery) newInstance(classNameQuery);
		if(classNameUpdate!=null&&!ExeUpdate.class.getName().equals(classNameUpdate))
			baseExeUpdate=(IExeUpdate) newInstance(classNameUpdate);
		if(classNameSaveObject!=null&&!Object2Database.class.getName().equals(classNameSaveObject))
			baseObject2Database=(IObject2Database) newInstance(classNameSaveObject);
		// These calls run even when nothing was replaced. This is how the two for-query and
		// for-update operators, which no key can change, reach Access.
		Access.setDBOperator(baseExeQuery);
		Access.setDBOperator(baseExeUpdate);
		Access.setDBOperator(baseObject2Database);
		Access.setDBOperator(baseExeQueryForUpdate);
		Access.setDBOperator(baseExeUpdateForQuery);
	}
	
	private Object newInstance(String className){
		try {
			// The class needs an accessible no-argument constructor. The cast in init throws
			// ClassCastException if the class does not implement the expected interface.
			return Class.forName(className).newInstance();
		} catch (InstantiationException e) {
			// Each failure is logged with the class name and rethrown as DBException, so a bad
			// configured name aborts init before any operator is pushed to Access.
			LOGGER.error("Occured exception when create instance, className: "+className);
			throw new DBException(e, "", "");
		} catch (IllegalAccessException e) {
			LOGGER.error("Occured exception when create instance, className: "+className);
			throw new DBException(e, "", "");
		}catch (ClassNotFoundException e) {
			LOGGER.error("Occured exception when create instance, className: "+className);
			throw new DBException(e, "", "");
		}
	}
}
