/*
 * JSP tag that writes a text input and a script that turns it into a ligerComboBox whose drop-down
 * is a tree grid of organisation units. When the tag ends, SysStructureModeTreeBuilder builds the
 * unit tree as text from the chosen data source. That text is embedded in the script, and the
 * selection handler writes the selected unit's path of names into the input.
 */
package com.talromex.eap.tag.tree;

import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.tag.base.CCFTag;
import com.talromex.eap.tag.tree.data.ITreeBuilder;
import com.talromex.eap.tag.tree.data.SysStructureModeTreeBuilder;

public class DeptTreeComboBoxTag extends CCFTag {

	private static final long serialVersionUID = 1L;
	/**
	 * Header text of the single column in the drop-down grid.
	 */
	private static final String DISPLAY_TITLE = "\u7ec4\u7ec7\u67b6\u6784\u540d\u79f0";
	
	private String id;
	/**
	 * Sizes are kept as strings because they are written straight into the generated script;
	 * treeWidth must also parse as an integer.
	 */
	private String width = "100";
	private String height = "25";
	private String treeWidth = "250";
	private String treeHeight = "300";
	private String style;
	private String rootNodeId;
	private String treeRootName;
	private String datasource;

	@Override
	public int doEndTag() {

		// rootNodeId and treeRootName may be null; they are passed to the builder unchanged.
		ITreeBuilder treeBuilder = new SysStructureModeTreeBuilder(rootNodeId, treeRootName);
		// The context path without its leading "/" ("" for the root context) is the app name used
		// to look up the default data source.
		String app = this.getContextPath().replaceFirst("^/", ""); 
		// The resolved default is stored in the field itself, so a later use of the same tag
		// object keeps this data source.
		if(datasource == null || "".equals(datasource)) {
			datasource = AppHandle.getHandle(app).getDatasourceName();
		}
		// The tree text is placed inside a single-quoted literal passed to eval, so in the browser
		// it is parsed as a JavaScript expression.
		String deptData = treeBuilder.buildTree(datasource).toString();
		
		// The grid column is 20 pixels narrower than the drop-down; the default 250 gives 230. A
		// treeWidth that is not a whole number throws NumberFormatException here.
		int columnWidth = Integer.parseInt(treeWidth)-20;
		
		println("<input type='text' name='" + id + "' id='" + id + "' style='" + style + "'/>");
		println("<script>");
		println("$(function(){");
		println("   var departments = eval('(" + deptData + ")');");
		// Returns the first entry in list whose orgCode equals the given code, or null if none
		// matches.
		println("   function findParent(list, orgCode){");
		println("\t   for(var i in list){");
		println("\t\t   if(list[i].orgCode == orgCode){");
		println("\t\t\t   return list[i];");
		println("\t\t   }");
		println("\t   }");
		println("\t   return null;");
		println("   }");
		println("\t$('#" + id + "').ligerComboBox({");
		println("        width: " + width + ",");
		println("        slide: false,");
		println("        selectBoxWidth:" + treeWidth + ", ");
		println("        selectBoxHeight: " + treeHeight + ", ");
		println("        valueField: 'id', ");
		println("        textField: 'text', ");
		println("        grid: {");
		println("            columns: [{ display: '" + DISPLAY_TITLE + "', name: 'text', id:'id', align:'left', width:" + columnWidth + "} ],");
		println("            switchPageSizeApplyComboBox: false, ");
		println("            data: {Rows:departments},");
		println("            tree: { columnId: 'id'}, ");
		println("            usePager:false,");
		println("            pageSize: 20,");
		println("            onSelectRow : function(row) {");
		// The code is taken as levels of 4 characters, and each prefix shorter than the full code
		// is looked up in turn. For orgCode 00010002 the prefixes are the empty string and 0001.
		// Each match adds its name and a '>' and then searches among its children, while a prefix
		// with no match is skipped. The input then shows something like Parent>Unit.
		println("               var orgCode = row.orgCode, text = '', end = 0, list = departments;");
		println("               while(end < orgCode.length){");
		println("\t               var parent = findParent(list, orgCode.substr(0, end));");
		println("\t               if(parent != null){");
		println("\t\t               text += parent.text + '>';");
		println("\t\t               list = parent.children;");
		println("\t               }");
		println("\t               end += 4;");
		println("                }");
		println("                $('#" + id + "').val(text + row.text);");
		println("                $('#" + id + "').click();");
		println("            }");
		println("       }");
		println("    });");
		println("});");
		println("</script>");

		return EVAL_PAGE;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getTreeWidth() {
		return treeWidth;
	}

	public void setTreeWidth(String treeWidth) {
		this.treeWidth = treeWidth;
	}

	public String getTreeHeight() {
		return treeHeight;
	}

	public void setTreeHeight(String treeHeight) {
		this.treeHeight = treeHeight;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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


}
