/*
 * Export-capable grid base that narrows a device query to the selected tree node.
 * getCurNodeDeviceSqlCondition reads the node type from the request. It appends a matching SQL
 * condition to the inherited optional statement and its bind values to the parameter list, in
 * placeholder order.
 */
package com.talromex.eap.tag.grid;

import com.talromex.eap.dict.Constants;
import com.talromex.eap.util.StringUtil;
import com.talromex.eap.web.RequestContext;

public abstract class SerManageGridProvider extends ExportGridDataProvider {
    
    /**
     * 根据级联洁点类型，下级节点类型，过滤组织层级以及行政区域编码，查询权限分配下的设备
     * 
     * @param context
     */
    protected void getCurNodeDeviceSqlCondition(RequestContext context) {

        // nodeFlag supplies the org code; tableAlias defaults to "a" and is checked before being
        // concatenated into SQL.
        String nodeType = StringUtil.toString(context.getParameter("nodeType"));
        String gbNodeFlag = StringUtil.toString(context.getParameter("gbNodeFlag"));
        String orgCode = StringUtil.toString(context.getParameter("nodeFlag"));
        String alias = checkAlias(StringUtil.toString(context.getParameter("tableAlias"), "a"));
        // Platform node: one placeholder, bound to the platformFlag request parameter.
        if (nodeType.equals(Constants.gbCode.PLATFORM_TYPE_CODE)) {
            String platformFlag = (String) context.getParameter("platformFlag");
            addOptionalStatement(" and " + alias + ".PLATFORM_FLAG = ?");
            addParameter(platformFlag);
        }
        else if (nodeType.equals(Constants.gbCode.VIRTUAL_CATALOG_TYPE_CODE)) { // 虚拟目录节点
            // Virtual catalog: the device must be linked to the node in STRUCTURE_DEVICE_REL with
            // one of two camera types; three placeholders get three parameters in the same order.
            addOptionalStatement(" and exists (select 1 from STRUCTURE_DEVICE_REL svr " + "\twhere " + alias + ".ID = svr.DEVICEID "
                    + " and svr.STRUCTURE_NODE_FLAG = ? and svr.DEVICETYPE in(?,?) )");
            addParameter(gbNodeFlag);
            addParameter(Constants.gbCode.IPC_CAMERA_TYPE_CODE);
            addParameter(Constants.gbCode.CAMERA_TYPE_CODE);

        }
        else { // 行政区域和组织
            // Any other node filters by org code only when one is given; an empty nodeFlag adds no
            // condition.
            if (!StringUtil.isNull(orgCode)) {
                addOptionalStatement(" and " + alias + ".ORG_CODE = ? ");
                addParameter(orgCode);
            }
        }
    }

    /**
     * Accepts only identifier-like aliases: first char a letter or underscore, the rest letters,
     * digits or underscores. "t1" and "_a" pass; "1t", "a.b" or an empty value throw
     * IllegalArgumentException.
     */
    private static String checkAlias(String alias) {
        if (alias == null || alias.isEmpty() || !(Character.isLetter(alias.charAt(0)) || alias.charAt(0) == '_')) {
            throw new IllegalArgumentException("Invalid table alias: " + alias);
        }
        for (int i = 1; i < alias.length(); i++) {
            char c = alias.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_')) {
                throw new IllegalArgumentException("Invalid table alias: " + alias);
            }
        }
        return alias;
    }
}
