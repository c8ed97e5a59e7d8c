/*
 * Builds SQL WHERE-clause fragments that limit rows to the organisation nodes a user is granted,
 * and a parameterised query for the role users who hold a menu. Every filter builder follows the
 * same steps. The user "admin" gets " 1=1 ". Otherwise it builds an exists subquery tied to the
 * caller's column expression orgName, or, when DaoFactory reports MySQL for the module, an
 * "orgName in (subquery)" form. An optional orgCode prefix narrows the grants, and the closing
 * parenthesis is appended last. String literals pass through escapeSql, which doubles single
 * quotes.
 */
package com.talromex.eap.smp;

import com.talromex.eap.EAP;
import com.talromex.eap.dict.Constants;
import com.talromex.eap.jdbc.DaoFactory;
import com.talromex.eap.jdbc.dialect.Dialect;
import com.talromex.eap.jdbc.dialect.DialectFactory;
import com.talromex.eap.log.ServiceLog;

import java.util.List;
import java.util.Map;

/**
 * 功能：	权限控制相关功能
 */
public class Permission
{

	/**
	 * 获取节点级权限的filter sql
	 * @param userCode
	 * @param orgCode
	 * @param orgName
	 * @return
	 */
    public static String getCurNodePrivSql(String userCode, String orgCode, String orgName) 
    {

        if (userCode != null && userCode.equals("admin")) 
        {
            ServiceLog.debug("admin获取节点过滤权限sql直接返回 '1=1'");
            return " 1=1 ";
        }
        // orgName is inserted verbatim as an SQL expression, not as a quoted literal, so the
        // caller passes the outer query's column that holds the node code.
        String sql = " exists  (select 1 from  SYS_STRUCTURE_ROLE_FLAG srf where srf.IS_HALF = 0 and srf.ROLE_FLAG = " + orgName + " and exists(select 1 from USER_ZZJG_ROLE_REL uzrr where uzrr.ROLEID = srf.ROLEID and uzrr.USERCODE= '" + escapeSql(userCode) + "')";

        DaoFactory df = new DaoFactory();
        // The MySQL form replaces the whole string rather than extending it. Both forms leave
        // exactly one parenthesis open, so the orgCode clause below lands inside the subquery.
        if(df.ifUseMySql(Constants.module.USERCONF)) {
        	sql = orgName+" in " + " (select srf.ROLE_FLAG from  SYS_STRUCTURE_ROLE_FLAG srf where srf.IS_HALF = 0 " +			        		
        			" and exists(select 1 from USER_ZZJG_ROLE_REL uzrr where uzrr.ROLEID = srf.ROLEID and uzrr.USERCODE= '" + escapeSql(userCode) + "')" ;
        }
        
        if (orgCode != null && !orgCode.equals(""))
        {
            // This is a prefix match: orgCode "4401" keeps role flags such as "4401" and "440101"
            // but not "4402".
            sql += " and srf.ROLE_FLAG like '" + escapeSql(orgCode) + "%'";
        }
        // This closes the one parenthesis left open by either form. It must come after the
        // optional orgCode clause.
        sql += ")";
        ServiceLog.debug("获取节点过滤权限sql=" + sql);
        return sql;
    }

    /**
     * 根据部门编码和菜单ID查询有该菜单功能权限的角色用户数据集（含本部门角色及上级部门共享角色）
     * @param deptCode
     * @param menuId
     * @param appName
     * @return
     */
    public static List<Map<String,Object>> getMenuPrivUsers(String deptCode, String menuId, String appName) 
    {
    	// The dialect is used only to render string concatenation for the shared-role prefix test.
    	Dialect dialect = DialectFactory.getDialect(appName, "");
    	
    	// A role qualifies when it belongs to deptCode itself, or when it is shared (IS_SHARE = 1)
    	// and deptCode starts with the role's DEPT_CODE. For example, a shared role of dept "44"
    	// matches deptCode "4401".
    	String sql = "select sr.ROLEID,sr.ROLENAME, ur.USER_CODE from SYS_ROLES sr, USER_ROLE ur "
    			+ " where sr.ROLEID = ur.ROLEID "
    			+ " and (sr.DEPT_CODE = ? or (sr.IS_SHARE = 1 and ? like " + dialect.concat("sr.DEPT_CODE", "'%'") + ")) "
    			+ " and exists(select 1 from SYS_ROLEFUN srf, SYS_FUNLIST sf "
    			+ "where sr.ROLEID = srf.ROLEID and srf.FUNID = sf.FUNID and sf.MENUID = ?)";
        // The arguments fill the three placeholders in order: deptCode for the equality test,
        // deptCode again for the LIKE test, then menuId.
        return EAP.jdbc.getTemplate(Constants.module.USERCONF).queryForList(sql, new Object[]
                {
            deptCode, deptCode, menuId
                });
    }

    /**
     * 获取节点级权限的filter sql --资源
     * @param userCode
     * @param orgCode
     * @param orgName
     * @return
     */
    public static String getCurNodeResourcePrivSql(String userCode, String orgCode, String orgName) 
    {
        if (userCode != null && userCode.equals("admin")) 
        {
            ServiceLog.debug("admin获取节点过滤权限sql直接返回 '1=1'");
            return " 1=1 ";
        }
        // Resource grants come from SYS_USERRESOURCE. Unlike the role filter, the MySQL check here
        // is made for the PORTAL module.
        String sql = " exists  (select 1 from  SYS_USERRESOURCE su where su.IS_HALF = 0 and su.ORG_CODE = "+orgName+" and su.USER_CODE= '"+escapeSql(userCode)+"'";
		DaoFactory df = new DaoFactory();
        if(df.ifUseMySql(Constants.module.PORTAL)) {
        	sql = orgName+" in " + " (select ORG_CODE from  SYS_USERRESOURCE su where su.IS_HALF = 0 " +			        		
        			" and su.USER_CODE= '"+escapeSql(userCode)+"'";
        }
        if (orgCode != null && !orgCode.equals(""))
        {
            sql += " and su.ORG_CODE like '" + escapeSql(orgCode) + "%'";
        }
        sql += ")";
        ServiceLog.debug("获取节点过滤权限sql=" + sql);
        return sql;
    }

    /**
     * 获取节点级权限的filter sql --报警
     * @param userCode
     * @param orgCode
     * @param orgName
     * @return
     */
    public static String getCurNodeAlarmPrivSql(String userCode, String orgCode, String orgName) 
    {
        if (userCode != null && userCode.equals("admin")) 
        {
            ServiceLog.debug("admin获取节点过滤权限sql直接返回 '1=1'");
            return " 1=1 ";
        }
        // Alarm grants come from SYS_USERALARM; otherwise this mirrors the resource filter.
        String sql = " exists  (select 1 from  SYS_USERALARM su where su.IS_HALF = 0 and su.ORG_CODE = "+orgName+" and su.USER_CODE= '"+escapeSql(userCode)+"'";
		DaoFactory df = new DaoFactory();
        if(df.ifUseMySql(Constants.module.PORTAL)) {
        	sql = orgName+" in " + " (select ORG_CODE from  SYS_USERALARM su where su.IS_HALF = 0 " +			        		
        			" and su.USER_CODE= '"+escapeSql(userCode)+"'";
        }
        if (orgCode != null && !orgCode.equals(""))
        {
            sql += " and su.ORG_CODE like '" + escapeSql(orgCode) + "%'";
        }
        sql += ")";
        ServiceLog.debug("获取节点过滤权限sql=" + sql);
        return sql;
    }

    /**
     * 获取节点级权限的filter sql --同时包含资源和报警
     * @param userCode
     * @param orgCode
     * @param orgName
     * @return
     */
    public static String getCurNodeAllPrivSql(String userCode, String orgCode, String orgName) 
    {
        if (userCode != null && userCode.equals("admin")) 
        {
            ServiceLog.debug("admin获取节点过滤权限sql直接返回 '1=1'");
            return " 1=1 ";
        }
        // The two subqueries use different aliases, su and ss, so each prefix clause below
        // attaches to its own table.
        String alarmSql = " exists  (select 1 from  SYS_USERALARM su where su.IS_HALF = 0 and su.ORG_CODE = "+orgName+" and su.USER_CODE= '"+escapeSql(userCode)+"'";
        String resourceSql = " exists  (select 1 from  SYS_USERRESOURCE ss where ss.IS_HALF = 0 and ss.ORG_CODE = "+orgName+" and ss.USER_CODE= '"+escapeSql(userCode)+"'";
		DaoFactory df = new DaoFactory();
        if(df.ifUseMySql(Constants.module.PORTAL)) {
        	alarmSql = orgName+" in " + " (select ORG_CODE from  SYS_USERALARM su where su.IS_HALF = 0 " +			        		
        			" and su.USER_CODE= '"+escapeSql(userCode)+"'";
        	resourceSql = orgName+" in " + " (select ORG_CODE from  SYS_USERRESOURCE ss where ss.IS_HALF = 0 " +			        		
        			" and ss.USER_CODE= '"+escapeSql(userCode)+"'";
        }
        if (orgCode != null && !orgCode.equals(""))
        {
            alarmSql += " and su.ORG_CODE like '" + escapeSql(orgCode) + "%'";
            resourceSql += " and ss.ORG_CODE like '" + escapeSql(orgCode) + "%'";
        }
        alarmSql += ")";
        resourceSql += ")";
        // The two filters are joined with OR and wrapped in parentheses, so a node passes if
        // either an alarm grant or a resource grant covers it. The parentheses keep the OR from
        // mixing with the caller's other AND conditions.
        String sql = "("+alarmSql+" or "+resourceSql+")";
        ServiceLog.debug("获取节点过滤权限sql=" + sql);
        return sql;
    }

    /**
     * 转义sql字符串字面量中的单引号
     * @param value
     * @return
     */
    public static String escapeSql(String value)
    {
        // Doubling quotes keeps a value inside its SQL literal: "a'b" becomes "a''b". A null value
        // is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

}
