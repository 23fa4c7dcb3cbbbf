package com.evtetec.db.access;

import java.util.Map;

/**
 * 
 * 功能简述:
 *      比使用JDBC更加方便地向数据库表中增加、更新或删除数据
 *      </p>使用JDBC访问数据库中的数据，需要编写的代码（多而乏味）：
 *      <ul>
 *      <li>1.创建Connection对象
 *          2.创建Statement、CallableStatement或PreparedStatement对象</li>
 *      <li>3.数据准备(根据数据库、文件类型来输出)
 *          4.创建ResultSet对象，处理结果集</li>
 *      <li>5.关掉Connection对象，含Statement、CallableStatement对象、ResultSet对象及其子类对象
 *      所以需要开发者知道底层数据库类型，而且还要会对变化的SQL语句、空值和数值前后符号进行处理，</li>
 *      </ul>
 *      本api简单封装了JDBC，省去了编写重复代码。</p>
 *      本api处理了底层数据库的细节，只需要开发者写入要操作的表名和字段名及其相应的数值即可。</p>
 *      <b>注：string、date或各个数值类型，需要开发者转成String类型再传到该api中</b>
 */
public interface IObject2Database
{
    /**
     * 功能描述: 向数据库中存储一条数据
     * @param dbIdentifier: String 数据库标识
     * @param mapTableNameAndDataObjects：Map 键是表名，值是一条记录（键值对集合。键是字段名称，值是字段名称所对应的数值）
     * @return boolean: true：成功 false: 失败
     */
    public boolean saveObjectData(String dbIdentifier, Map<String, ? extends Object> mapTableNameAndDataObjects);
}
