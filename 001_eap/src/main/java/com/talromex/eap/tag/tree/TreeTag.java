/*
 * Renders a tree widget. The start tag writes an empty list element and a script that turns it,
 * once the page is ready, into a jQuery ligerTree. The tree loads its nodes from the tree query
 * endpoint. Before writing, it puts the tree's SQL in the HTTP session, where CommonTreeBuilder
 * reads it when that endpoint is called. All attributes arrive through the setters before
 * doStartTag, which reads them in a single pass.
 */
package com.talromex.eap.tag.tree;

import com.talromex.eap.tag.base.CCFTag;
import com.talromex.eap.tag.tree.data.CommonTreeBuilder;

import javax.servlet.http.HttpServletRequest;

public class TreeTag
  extends CCFTag
{
  private static final long serialVersionUID = 1L;
  private String id = "";
  private String nodeWidth;
  private String style = "";
  /**
   * Number of characters per level in a node code. It is sent as levelWidth, and CommonTreeBuilder
   * cuts that many characters off a code to find its parent: with 2, code 0102 hangs under 01.
   */
  private int levelWidth = 2;
  private String onSelect = "";
  private String rootId = "";
  private String rootName = "";
  private String datasource = "";
  private String sql = "";
  
  public int doStartTag()
  {
    String contextPath = getContextPath();
    
    StringBuffer url = new StringBuffer();
    url.append(contextPath).append("/rest/eaptag/tree/query?type=tree");
    url.append("&rootId=").append(urlEncode(this.rootId));
    url.append("&rootName=").append(urlEncode(this.rootName));
    url.append("&datasource=").append(urlEncode(this.datasource));
    url.append("&levelWidth=").append(this.levelWidth);
    // the SQL stays in the session under the tree's id, where CommonTreeBuilder reads it
    ((HttpServletRequest)pageContext.getRequest()).getSession().setAttribute(CommonTreeBuilder.SQL_ATTRIBUTE + this.id, this.sql);
    // The tree id is the key of the SQL stored in the session just above. Two trees in one session
    // with the same id would share one stored SQL.
    url.append("&treeId=").append(urlEncode(this.id));
    
    println("<div>");
    
    println("<ul id='" + this.id + "' style='" + this.style + "'></ul>");
    
    println("</div>");
    println("<script>");
    println("var " + this.id + "Tree = null;");
    
    println("$(function() {");
    println("  $('#" + this.id + "').ligerTree({");
    println("    checkbox: false,");
    println("    slide: false,");
    println("    treeLine: false,");
    println("    url:'" + url + "',");
    // nodeWidth and onSelect are printed as raw JavaScript, not quoted. An unset nodeWidth prints
    // as null, and onSelect has to be a function name or expression.
    println("    nodeWidth:" + this.nodeWidth + ",");
    
    println("    onSelect: " + this.onSelect + "");
    println("  });");
    println("});");
    
    println("</script>");
    
    // EVAL_BODY_INCLUDE lets the tag's body render after the tree markup.
    return EVAL_BODY_INCLUDE;
  }
  
  public String getStyle()
  {
    return this.style;
  }
  
  public void setStyle(String style)
  {
    this.style = style;
  }
  
  public String getNodeWidth()
  {
    return this.nodeWidth;
  }
  
  public void setNodeWidth(String nodeWidth)
  {
    this.nodeWidth = nodeWidth;
  }
  
  public void setOnSelect(String onSelect)
  {
    this.onSelect = onSelect;
  }
  
  public String getOnSelect()
  {
    return this.onSelect;
  }
  
  public String getId()
  {
    return this.id;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public String getRootId()
  {
    return this.rootId;
  }
  
  public void setRootId(String rootId)
  {
    this.rootId = rootId;
  }
  
  public String getRootName()
  {
    return this.rootName;
  }
  
  public void setRootName(String rootName)
  {
    this.rootName = rootName;
  }
  
  public void setSql(String sql)
  {
    this.sql = sql;
  }
  
  public String getSql()
  {
    return this.sql;
  }
  
  public int getLevelWidth()
  {
    return this.levelWidth;
  }
  
  public void setLevelWidth(int levelWidth)
  {
    this.levelWidth = levelWidth;
  }
  
  public String getDatasource()
  {
    return this.datasource;
  }
  
  public void setDatasource(String datasource)
  {
    this.datasource = datasource;
  }
}
