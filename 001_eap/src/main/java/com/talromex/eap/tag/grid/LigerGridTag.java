/*
 * JSP tag that emits a container div and a script creating a ligerGrid fed by the /rest/grid/query
 * endpoint. doStartTag opens the script and declares an empty columns array. The tag body is then
 * included, so its output lands inside that script. doEndTag merges the defaults with the options
 * attribute and stores the grid in a page-level variable named by id.
 */
package com.talromex.eap.tag.grid;

import com.talromex.eap.tag.base.CCFTag;

import java.util.Date;

public class LigerGridTag extends CCFTag {
    private static final long serialVersionUID = 1L;
    protected String datasource;
    protected String querySQL = "";
    protected String countSQL = "";
    protected String id = "";
    private String bean = "";
    /**
     * Inserted verbatim as JavaScript; $.extend lets its keys override the defaults built in
     * doEndTag.
     */
    protected String options = "{}";// 参数 形式为：{p1:ps1,p2:ps2}
    private String pageSize = "20";
    private int count;
    private String divId;
    private String param;

    @Override
    public int doStartTag() {
        // Appending epoch milliseconds gives each rendering its own div id, e.g. id "grid" plus
        // the current timestamp.
        divId = id + new Date().getTime();
        println("<div id='" + divId + "'></div>");
        println("<script>");
        println("var " + id + ";");
        println("(function(){");
        println("var columns = [];");
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() {
        String contextPath = getContextPath();
        // pageSize must be a numeric string; anything else throws NumberFormatException.
        int psize = Integer.parseInt(pageSize);
        // bean and datasource go into the query URL, with a null datasource written as empty;
        // param is inlined raw, so a null param prints as null.
        println("var options = $.extend({columns:columns, width: '100%', height: '100%', pageSizeOptions: [5, 10, 15, 20], " + " pageSize: " + psize + ", rownumbers: true, alternatingRow: false, " + "url:'" + contextPath + "/rest/grid/query?bean=" + bean
                + "&datasource=" + (datasource == null ? "" : datasource) + "', dataAction:'server', alternatingRow: false,parms:" + param + "}, " + options + ");");
        println(id + " = $('#" + divId + "').ligerGrid(options);");

        println("})();");
        println("</script>");
        return EVAL_PAGE;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getBean() {
        return bean;
    }

    public void setBean(String bean) {
        this.bean = bean;
    }

    public String getPageSize() {
        return pageSize;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

}
