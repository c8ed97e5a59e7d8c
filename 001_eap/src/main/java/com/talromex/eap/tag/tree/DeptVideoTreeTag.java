/*
 * Renders a JSP tag that writes an empty list element and an inline script that turns it into a
 * ligerTree. The tree's first level comes from the structure query URL, and folder nodes load
 * their children on demand from the loadchild URL. Attribute setters fill the fields before
 * doStartTag runs. The handler and menu fields are pasted into the script as raw JavaScript
 * expressions, so any value must be valid script. The id field names the element, the jQuery
 * selector and a page-global manager variable, so each tag on a page needs its own id.
 */
package com.talromex.eap.tag.tree;

import com.talromex.eap.tag.base.CCFTag;

import java.util.Date;

public class DeptVideoTreeTag extends CCFTag {    
    private static final long serialVersionUID = 1L;

    /**
     * Value that marks a folder node. The generated script compares node.data.nodeType against it
     * both in onBeforeExpand and in isLeaf, so expansion and the expander icon stay in step.
     */
    private static final String NODE_TYPE_FOLDER = "2";
    
    private String id = "";
    private String style = "";
    private String onNodeSelect = "";
    /**
     * These fields default to the string "null", which becomes the JavaScript literal null in the
     * output. Setting one replaces that literal with whatever expression the page supplied.
     */
    private String onDblclick = "null";
    private String onSuccess = "null"; 
    private String onAfterAppend = "null"; 
    private String onCollapse = "null"; 
    private String onExpand = "null";
    private String contextMenu = "null";
    private String nodeMenu = "null";
    private String nodeIdRender = "null";
    /**
     * rootNodeId, treeRootName and datasource stay null unless set, and a null leaves the matching
     * parameter out of both URLs.
     */
    private String rootNodeId;
    private String treeRootName;
    private String datasource;
    
    /**
     * nodeWidth has no default, so an unset width is written into the script as nodeWidth:null.
     */
    private String nodeWidth;
    
    /**
     * Writes the markup and script, then returns EVAL_BODY_INCLUDE so the tag body is evaluated.
     */
    public int doStartTag() {
        String contextPath = getContextPath();
        String url = contextPath + "/rest/eaptag/tree/query?type=structure";
        String loadDataUrl = contextPath + "/rest/eaptag/tree/loadchild?type=structure";

        // Both URLs get the same parameters, so children load with the same root, name and
        // datasource as the first query. Values are URL-encoded.
        if (rootNodeId != null) {
            url = url + "&rootNodeId=" + urlEncode(rootNodeId);
            loadDataUrl = loadDataUrl + "&rootNodeId=" + urlEncode(rootNodeId);
        }

        if (treeRootName != null) {
            url = url + "&treeRootName=" + urlEncode(treeRootName);
            loadDataUrl = loadDataUrl + "&treeRootName=" + urlEncode(treeRootName);
        }

        if (datasource != null) {
            url = url + "&datasource=" + urlEncode(datasource);
            loadDataUrl = loadDataUrl + "&datasource=" + urlEncode(datasource);
        }

        // The millisecond suffix gives the menu and double-click variables names that differ from
        // those in scripts rendered at another millisecond.
        String contextMenuObj = "contextMenu" + new Date().getTime();
        String nodeMenuObj = "nodeMenu" + new Date().getTime();
        String onDblclickFunc = "onDblclick" + new Date().getTime();

        println("<ul id='" + id + "' style='" + style + "'></ul>");
        println("<script>");
        // Declared outside the ready handler, so the manager is a page global that other scripts
        // can reach. The null check below stops the tree from being built twice.
        println("\tvar " + id + "TreeManager = null;");
        println("$(function() {");
        println("   var " + contextMenuObj + " = " + contextMenu + ";");
        println("   var " + nodeMenuObj + " = " + nodeMenu + ";");
        println(" if(" + id + "TreeManager == null){");
        println("   $('#" + id + "').ligerTree({");
        println("      checkbox: false,");
        println("      slide: false,");
        println("      treeLine: false,");
        println("      url:'" + url + "',");
        println("      nodeWidth:" + nodeWidth + ",");
        println("      onBeforeExpand: function(node) {");        
        println("               if(node.data.nodeType == '" + NODE_TYPE_FOLDER + "'){");
        // Children are fetched from the loadchild URL with the expanded node's nodeId appended,
        // for example "...&nodeId=0102". Non-folder nodes expand without a request.
        println("                   " + id + "TreeManager.loadData(node, '" + loadDataUrl + "&nodeId=' + node.data.nodeId);");
        println("               }");
        println("      },");
        println("      onSelect: function(node) {");
        // The onNodeSelect value is written as a function expression and is called with the node's
        // data, not with the node wrapper.
        println("              " + getOnNodeSelect() + ".call(this, node.data);");
        println("      },");
        println("      onDblclick: function(node) {");
        // The double-click value goes into a local variable first, so the default null can be
        // tested before any call. With a null handler, a double click does nothing.
        println("           var " + onDblclickFunc + " = " + onDblclick);       
        println("           if(" + onDblclickFunc + "){");    	
        println("                " + onDblclickFunc + ".call(this, node.data)");
        println("           }");
        println("      },");
        println("      onSuccess: " + onSuccess + ",");
        println("      onAfterAppend: " + onAfterAppend + ",");
        println("      onCollapse: " + onCollapse + ",");
        println("      onExpand: " + onExpand + ",");         
        println("      isLeaf: function(data){");
        // Folder nodes are no leaves: they get an expander, and onBeforeExpand loads their
        // children. Other nodes are leaves.
        println("          if(data.nodeType == '" + NODE_TYPE_FOLDER + "') { ");
        println("             return false;");
        println("          }");
        println("          return true;");
        println("      },");
        println("      nodeIdRender:" + nodeIdRender + ",");
        println("      onContextmenu: function (node, e) {");        
        // Picks the menu by pointer position. When a node is selected and the click falls within
        // 22 pixels below the top of that node's element, nodeMenu is shown. Otherwise, or when
        // nothing is selected, contextMenu is shown.
        println("          var selectNode = " + id + "TreeManager.getSelected();");        
        println("          if(selectNode != undefined){");
        println("            var $selectNode = $(selectNode.target);");
        println("            var offsetTop = parseInt($selectNode.offset().top);");
        println("            var lBodyHeight = 22;");
        println("            if(e.pageY >= offsetTop && e.pageY <= offsetTop + lBodyHeight){");       
        println("          \t     if(" + nodeMenuObj + " != null) {");
        println("          \t\t     " + nodeMenuObj + ".show({ top: e.pageY, left: e.pageX });");
        println("                } else {");
        // Returning true when the chosen menu is null lets the browser show its own menu. The
        // final return false suppresses the browser menu after a custom one is shown.
        println("              \t     return true;");
        println("                }");        
        println("            } else {");
        println("          \t     if(" + contextMenuObj + " != null){");
        println("          \t\t     " + contextMenuObj + ".show({ top: e.pageY, left: e.pageX });");
        println("          \t     } else {");
        println("          \t\t     return true;");
        println("          \t     }");        
        println("            }");
        println("          } else {");
        println("            if(" + contextMenuObj + " != null){");
        println("          \t\t  " + contextMenuObj + ".show({ top: e.pageY, left: e.pageX });");
        println("          \t  } else {");
        println("          \t\t  return true;");
        println("          \t  }");        
        println("          }");    	
        println("          return false;");         
        println("      }"); 
        println("   });");
        // Stores the manager that onBeforeExpand later calls loadData on. setLoadtype is replaced
        // with an empty function.
        println("\t" + id + "TreeManager = $('#" + id + "').ligerGetTreeManager(); ");     
        println("\t" + id + "TreeManager.setLoadtype = function(type){");
        println("   }");
        println(" }");
        println("});");
        println("</script>");

        return EVAL_BODY_INCLUDE;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }
    
    public String getNodeWidth() {
        return nodeWidth;
    }

    public void setNodeWidth(String nodeWidth) {
        this.nodeWidth = nodeWidth;
    }

    public void setOnNodeSelect(String onNodeSelect) {
        this.onNodeSelect = onNodeSelect;
    }

    public String getOnNodeSelect() {
        return onNodeSelect;
    }

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getContextMenu() {
		return contextMenu;
	}

	public void setContextMenu(String contextMenu) {
		this.contextMenu = contextMenu;
	}

	public String getNodeMenu() {
		return nodeMenu;
	}

	public void setNodeMenu(String nodeMenu) {
		this.nodeMenu = nodeMenu;
	}

	public String getRootNodeId() {
		return rootNodeId;
	}

	public void setRootNodeId(String rootNodeId) {
		this.rootNodeId = rootNodeId;
	}

	public String getTreeRootName() {
		return treeRootName;
	}

	public void setTreeRootName(String treeRootName) {
		this.treeRootName = treeRootName;
	}

	public String getDatasource() {
		return datasource;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

    public String getOnDblclick() {
        return onDblclick;
    }

    public void setOnDblclick(String onDblclick) {
        this.onDblclick = onDblclick;
    }	
    
    public String getOnSuccess() {
        return onSuccess;
    }

    public void setOnSuccess(String onSuccess) {
        this.onSuccess = onSuccess;
    }

    public String getOnAfterAppend() {
        return onAfterAppend;
    }

    public void setOnAfterAppend(String onAfterAppend) {
        this.onAfterAppend = onAfterAppend;
    }

    public String getOnCollapse() {
        return onCollapse;
    }

    public void setOnCollapse(String onCollapse) {
        this.onCollapse = onCollapse;
    }

    public String getOnExpand() {
        return onExpand;
    }

    public void setOnExpand(String onExpand) {
        this.onExpand = onExpand;
    }

    public String getNodeIdRender() {
        return nodeIdRender;
    }

    public void setNodeIdRender(String nodeIdRender) {
        this.nodeIdRender = nodeIdRender;
    }

	
}
