package com.talromex.eap.tag.tree;

import com.talromex.eap.tag.base.CCFTag;

public class TreeTag
  extends CCFTag
{
  private static final long serialVersionUID = 1L;
  private String id = "";
  private String nodeWidth;
  private String style = "";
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
    url.append("&rootId=").append(this.rootId);
    url.append("&rootName=").append(this.rootName);
    url.append("&datasource=").append(this.datasource);
    url.append("&levelWidth=").append(this.levelWidth);
    url.append("&sql=").append(this.sql);
    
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
    println("    nodeWidth:" + this.nodeWidth + ",");
    
    println("    onSelect: " + this.onSelect + "");
    println("  });");
    println("});");
    
    println("</script>");
    
    return 1;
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
