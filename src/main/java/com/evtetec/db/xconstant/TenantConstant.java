/*
 * Holds parameter names configured in the front-end login box and for multi-PaaS support. It also
 * holds fixed values: "system" as the default tenant code, and the codes "0" and "1" listed after
 * ORG_DB.
 */
package com.evtetec.db.xconstant;

public class TenantConstant {

	 //前端登录框中配置的属性
    public static final String TENANT_NAME = "appname";
    public static final String TENANT_CODE = "tenantCode";
    public static final String TENANT_ADMIN = "approle";
    public static final String TENANT_ORGRANGE = "orgrange";
    public static final String TENANT_DEFAULT_CODE = "system";
    //前端登录框中续曾加的属性
    public static final String ORG_DB = "orgdb";
    public static final String ORG_IDPENT = "0";
    public static final String ORG_UNFIY = "1";

    //多PAAS相关内容（主paas和对搜索平台可见paas）
    public static final String TENANT_MAIN_PAAS = "mainPaas";
    public static final String TENANT_SERVER = "serverCode";
    public static final String TENANT_SUB_PAAS = "subPaas";
}
