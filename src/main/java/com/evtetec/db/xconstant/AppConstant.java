/*
 * Shared keys and codes for the application. They include the names under which menu, department
 * and dictionary trees, session user data and SaaS tenant data are stored. They also include codes
 * for verification types, roles, log operations and retention, system resource types and startup
 * configuration checks. Interface fields are implicitly public static final, so callers read them
 * directly.
 */
package com.evtetec.db.xconstant;

public interface AppConstant {
	//应用服务中储存数据的常量名
    static final String HZ_APP_TREE_MENU = "HZ_APP_TREE_MENU";
    static final String HZ_APP_TREE_DEPT = "HZ_APP_TREE_DEPT";
    static final String HZ_APP_TREE_DICT = "HZ_APP_TREE_DICT";
    static final String HZ_SESSION_USER_ID = "HZ_SESSION_USER_ID";
    static final String HZ_SESSION_USER_NAME = "HZ_SESSION_USER_NAME";
    static final String HZ_SESSION_LOGIN_NAME = "HZ_SESSION_LOGIN_NAME";
    static final String HZ_SESSION_DEPT_ID = "HZ_SESSION_DEPT_ID";
    static final String HZ_SESSION_DEPT_NAME = "HZ_SESSION_DEPT_NAME";
    /**
     * Saas
     */
    static final String HZ_SESSION_SAAS_MAP = "SAAS_MAP";
    static final String HZ_SESSION_SAAS_TENANT_CODE = "SAAS_TENANT_CODE";
    static final String HZ_SESSION_SAAS_TENANT_NAME = "SAAS_TENANT_NAME";
    static final String HZ_SESSION_SAAS_SERVER_CODE = "SAAS_SERVER_CODE";

    static final String HZ_SESSION_USER_DEPT_STATUS = "HZ_SESSION_USER_DEPT_STATUS"; // 用户部门在线状态
    static final String HZ_SESSION_WORK_STATUS_DEPT = "DEPT";
    static final String HZ_SESSION_WORK_STATUS_WORKGROUP = "WORKGROUP";

    static final String HZ_SESSION_USER_STYLE = "HZ_SESSION_USER_STYLE";
    static final String HZ_SESSION_VERIFY_TYPE = "HZ_SESSION_VERIFY_TYPE";//验证类型
    static final String HZ_SESSION_CURRENT_POSITION_ID = "HZ_SESSION_CURRENT_POSITION_ID"; // 用户当前岗位
    static final String HZ_SESSION_USER_AUTH_RESULT = "HZ_SESSION_USER_AUTH_RESULT";
    static final String HZ_SESSION_EXPRESSION = "HZ_SESSION_EXPRESSION"; // 所有表达式

    /**
     * Stored as strings, so callers must compare with equals against "0", "1" or "2", not with
     * numbers.
     */
    static final String HZ_VERIFY_TYPE_COMMON = "0";
    static final String HZ_VERIFY_TYPE_CERTIFICATE = "1";
    static final String HZ_VERIFY_TYPE_SSO = "2";

    //系统管理员帐号名
    static final String ADMINISTRATOR = "admin";

    /**
     * 定义角色code
     */

    static final String ROLE_CODE_SYSTEM_ADMINISTRATOR = "SYSTEM_ADMINISTRATOR"; // 系统管理员
    static final String ROLE_CODE_ORGANIZATION_ADMINISTRATOR = "ORGANIZATION_ADMINISTRATOR"; // 组织管理员
    static final String ROLE_CODE_WORKGROP_ADMIN = "WORKGROUP_ADMINISTRATOR"; // 工作组管理员

    static final String ROLE_CODE_SITE_ADMINISTRATOR = "SITE_ADMINISTRATOR"; // 站点管理员

    //日志操作类型常量
    static final String LOG_OPERTYPE_INSERT = "1";    //新增
    static final String LOG_OPERTYPE_UPDATE = "2";    //修改
    static final String LOG_OPERTYPE_DELETE = "3";    //删除
    static final String LOG_OPERTYPE_SELECT = "4";    //查询
    /**
     * This code alone is an int, so it cannot be compared with equals against the string codes "1"
     * to "4" above.
     */
    static final int LOG_OPERTYPE_SYN = 5;    //归档

    //日志保存形式常量
    static final String LOG_SAVETYPE_AUTODELETE = "1";    //自动删除
    static final String LOG_SAVETYPE_AUTOBACKUP = "2";    //自动备份
    static final String LOG_SAVETYPE_HAND = "3";        //人工处理
    //按钮对应单据表中的字段或为空
    static final String LOG_DELETE = "1";                //删除
    static final String LOG_BACKUP = "2";                //归档
    static final String LOG_DELETEBACKUP = "3";            //删除和归档
    static final String LOG_QUERY = "4";                //查询归档数据窗口的查询
    static final String LOG_AUTORUN = "6";                //自动运行
    static final String CONFIG_ACCEPT_LANGUAGE = "accept-language";
    /**
     * Splits a language tag such as zh-CN into its language and region parts.
     */
    static final String CONFIG_LANGUAGE_SEPERATOR = "-";

    /**
     * 我的业务中显示提示信息和驳回原因
     */

    static final String HZ_APP_TIP_INFO = "HZ_APP_TIP_INFO";
    static final String HZ_APP_FAIL_REASON = "HZ_APP_FAIL_REASON";
    static final String HZ_APP_RESULT = "HZ_APP_RESULT";

    /**
     * Lower-case result markers, unlike the upper-case values elsewhere.
     */
    static final String CONTEXT_SUCCESS = "success";
    static final String CONTEXT_ERROR = "error";


    /**
     * 用户自定义参数
     */
    static final String HZ_AUTH_DEPPT_ID = "HZ_AUTH_DEPPT_ID";
    /**
     * 系统资源配置(类型为大写)
     */
    static final String SYS_RES_TYPE_MENU = "MENU";
    static final String SYS_RES_TYPE_ROLE = "ROLE";
    static final String SYS_RES_TYPE_GROUP = "RESGROUP";
    static final String SYS_RES_TYPE_RESOURCE = "RES";
    /**
     * 授权配置验证返回信息码
     */
    static final int START_CONFIG_VALIDATE_SUCCESS = 0;
    static final int START_CONFIG_VALIDATE_ERROR = 99;
    static final int START_CONFIG_LICENSE_FILE_NOT_EXIST = 1;
    static final int START_CONFIG_LICENSE_FILE_DATA_ERROR = 2;
    static final int START_CONFIG_DB_FILE_NOT_EXIST = 3;
    static final int START_CONFIG_DB_DATA_ERROR = 4;
}
