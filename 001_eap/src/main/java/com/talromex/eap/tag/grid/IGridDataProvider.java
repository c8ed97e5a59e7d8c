/*
 * Contract for building a grid's row SQL and its matching count SQL from the servlet request and a
 * parameter map.
 */
package com.talromex.eap.tag.grid;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * grid数据查询接口
 */
public interface IGridDataProvider {
    public String buildSql(HttpServletRequest req, Map params);

    public String buildCountSql(HttpServletRequest req, Map params);
}
