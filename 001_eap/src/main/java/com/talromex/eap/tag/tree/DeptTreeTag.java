/*
 * JSP tag that writes an empty ul list and a script that turns it into a ligerTree loading the
 * organisation structure from the REST tree query URL. doStartTag adds the optional root id, root
 * name and data source to that URL. It then writes the tree options, inserting each event and menu
 * attribute as raw JavaScript. A page-level variable named after the id holds the tree manager, so
 * the tree is built once and other scripts can reach it. The tag's body is then included after the
 * script.
 */
package com.talromex.eap.tag.tree;

import com.talromex.eap.tag.base.CCFTag;

import java.util.Date;

public class DeptTreeTag extends CCFTag {

	private static final long serialVersionUID = 1L;

	private static final String NODE_TYPE_FOLDER = "2";  // 文件夹
	
	private String id = "";
	/**
	 * With no nodeWidth set, the script gets the literal nodeWidth:null.
	 */
	private String nodeWidth;// 节点宽度
	private String style = "";
	/**
	 * Must be set to a JavaScript function expression, because it is written directly in front of
	 * .call(this, node.data).
	 */
	private String onNodeSelect = "";// 节点选中时事件
	/**
	 * Each "null" default is JavaScript code, not a Java null: it is written verbatim, so the
	 * generated option is the literal null.
	 */
	private String onDblclick = "null";// 节点双击时事件
	private String onSuccess = "null";// 加载成功时事件
	private String onAfterAppend = "null";// 节点追加后事件
	private String onCollapse = "null";// 节点折叠时事件
	private String onExpand = "null";// 节点展开时事件
	/**
	 * contextMenu and nodeMenu must evaluate to objects with a show method that takes top and left
	 * coordinates, or to null.
	 */
	private String contextMenu = "null";
	private String nodeMenu = "null";
	private String nodeIdRender = "null";
	private String rootNodeId;
	private String treeRootName;
	private String datasource;

	@Override
	public int doStartTag() {
		String contextPath = this.getContextPath();
		String url = contextPath + "/rest/eaptag/tree/query?type=structure";
		String loadDataUrl = contextPath + "/rest/eaptag/tree/loadchild?type=structure";
		// A null value leaves the parameter out, but an empty string is still sent as an empty
		// value.
		if(rootNodeId != null) {
			// Values are URL-encoded, so names with & or spaces stay values of the query string.
			url += "&rootNodeId=" + urlEncode(rootNodeId);
			loadDataUrl += "&rootNodeId=" + urlEncode(rootNodeId);
		}
		if(treeRootName != null) {
			url += "&treeRootName=" + urlEncode(treeRootName);
			loadDataUrl += "&treeRootName=" + urlEncode(treeRootName);
		}
		if(datasource != null) {
			url += "&datasource=" + urlEncode(datasource);
			loadDataUrl += "&datasource=" + urlEncode(datasource);
		}
		// Each name is its prefix followed by the epoch milliseconds read at that call.
		String contextMenuObj = "contextMenu" + new Date().getTime();
		String nodeMenuObj = "nodeMenu" + new Date().getTime();
		String onDblclickFunc = "onDblclick" + new Date().getTime();
		println("<ul id='" + id + "' style='" + style + "'></ul>");

		println("<script>");
		// The id becomes part of a variable name, so it must be a valid JavaScript identifier;
		// declared at top level, the variable is global to the page.
		println("\tvar " + id + "TreeManager = null;");
		println("$(function() {");
		println("   var " + contextMenuObj + " = " + contextMenu + ";");
		println("   var " + nodeMenuObj + " = " + nodeMenu + ";");
		// The null check stops a second run of the ready handler from building the tree again over
		// an existing manager.
		println(" if(" + id + "TreeManager == null){");
		println("   $('#" + id + "').ligerTree({");
		println("      checkbox: false,");
		println("      slide: false,");
		println("      treeLine: false,");
		println("      url:'" + url + "',");
		println("      nodeWidth:" + nodeWidth + ",");
		println("      onSelect: function(node) {");
		println("              " + getOnNodeSelect() + ".call(this, node.data);");
		println("      },");
		println("      onDblclick: function(node) {");
		// The handler expression is evaluated on every double click and called only when it is
		// truthy, so the default null makes double clicks do nothing.
		println("           var " + onDblclickFunc + " = " + onDblclick);
		println("           if(" + onDblclickFunc + "){");
		println("                " + onDblclickFunc + ".call(this, node.data)");
		println("           }");
		println("      },");
		println("      onSuccess: " + onSuccess + ",");
		println("      onAfterAppend: " + onAfterAppend + ",");
		println("      onCollapse: " + onCollapse + ",");
		println("      onExpand: " + onExpand + ",");
		println("      nodeIdRender:" + nodeIdRender + ",");
		// If a node is selected and the pointer is within 22 pixels below that node's top,
		// nodeMenu is shown; otherwise contextMenu is. With a node top of 100, pageY 115 opens the
		// node menu and pageY 130 the general one. If the chosen menu is null, the handler returns
		// true and the browser's own menu appears. After a menu is shown it returns false.
		println("      onContextmenu: function (node, e) {");
		println("          var selectNode = " + id + "TreeManager.getSelected();");
		println("          if(selectNode != undefined){");
		println("            var $selectNode = $(selectNode.target);");
		println("            var offsetTop = parseInt($selectNode.offset().top);");
		println("            var lBodyHeight = 22;");
		println("            if(e.pageY >= offsetTop && e.pageY <= offsetTop + lBodyHeight){");
		println("          \t     if(" + nodeMenuObj + " != null) {");
		println("          \t\t     " + nodeMenuObj + ".show({ top: e.pageY, left: e.pageX });");
		println("                } else {");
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
		println("\t" + id + "TreeManager = $('#" + id + "').ligerGetTreeManager(); ");
		// setLoadtype is replaced with an empty function, so calls to it on this tree do nothing.
		println("\t" + id + "TreeManager.setLoadtype = function(type){");
		println("   }");
		println(" }");
		println("});");
		println("</script>");

		// EVAL_BODY_INCLUDE writes the tag body straight to the page after the generated script.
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
