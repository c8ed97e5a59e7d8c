/*
 * Runs a subclass-built SQL query and nests the flat rows into a tree of maps by id. A node's
 * parent is its id with the last segment removed. The segment length comes from the row's
 * NODE_LENGTH column, or else from the provider's default of 2. Subclasses supply the id column
 * name, the text column name and the SQL. prepare runs before buildQuerySQL, and the values it
 * leaves in parameters are bound to the query. Rows must come ordered so that a parent precedes
 * its children.
 */
package com.talromex.eap.tag.tree;

import com.talromex.eap.jdbc.DaoFactory;
import com.talromex.eap.pico.annotation.QueryService;
import com.talromex.eap.tag.base.ParameterQueryProvider;
import com.talromex.eap.util.StringUtil;
import com.talromex.eap.web.RequestContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class TreeDataProvider extends ParameterQueryProvider {
    private int NODE_LENGTH = 2;
    private String ROOT_ID = "01";
    private String nodeIdFieldName;
    private String nodeTextFieldName;
    private String dataSource;
    private StringBuffer optionalStatement = new StringBuffer();

    /**
     * Set Node Id Field Name
     */
    protected abstract String setNodeIdFieldName();

    /**
     * Set Node Text Field Name
     */
    protected abstract String setNodeTextFieldName();

    /**
     * Builder QuerySQL
     */
    protected abstract String buildQuerySQL();
    
    /**
     * Fragments accumulate in one buffer for the life of the instance, and subclasses read them
     * back through getOptionalStatement.
     */
    protected void addOptionalStatement(String statement) {
    	optionalStatement.append(statement);
    }
    
    protected String getOptionalStatement() {
    	return optionalStatement.toString();
    }

    /**
     * The service: the tree, with check boxes when the request's showCheck parameter is "true".
     */
    @QueryService(id = "getData")
    public List getData(RequestContext context) {
        return getData(context, "true".equals(context.getParameter("showCheck")));
    }

    /**
     * get tree data set. The id and text columns are the ones named by
     * setNodeIdFieldName and setNodeTextFieldName; other columns become
     * node properties.
     * 
     * @param context
     *            the request context
     * @param showCheck
     *            in all nodes, whether display check box
     */
    public List getData(RequestContext context, boolean showCheck) {
        String module = context.getModule();

        prepare(context);
        String querySQL = buildQuerySQL();
        List result;
        // The named data source's template is used when dataSource is set, otherwise the module's
        // default template. Parameters are bound only when the list holds values.
        if (parameters.isEmpty()) {
	        if (!StringUtil.isNull(dataSource)) {
	        	result = new DaoFactory().getTemplate(module, dataSource).queryForList(querySQL);
	        } else {
	        	result = new DaoFactory().getTemplate(module).queryForList(querySQL);
	        }
        } else {
            Object[] param = new Object[parameters.size()];
            parameters.toArray(param);
            if (!StringUtil.isNull(dataSource)) {
            	result = new DaoFactory().getTemplate(module, dataSource).queryForList(querySQL, param);
            } else {
                result = new DaoFactory().getTemplate(module).queryForList(querySQL, param);
            }        	
        }

        return buildTreeNodeData(result, showCheck);
    }

    /**
     * set root node id
     * 
     * @param code
     */
    public void setRootCode(String code) {
        this.ROOT_ID = code;
    }

    /**
     * set Node length.
     * 
     * @param len
     */
    public void setNodeLength(int len) {
        this.NODE_LENGTH = len;
    }

    private List buildTreeNodeData(List result, boolean showCheck) {
        nodeIdFieldName = this.setNodeIdFieldName();
        nodeTextFieldName = this.setNodeTextFieldName();
        String prevNodeId = "";
        Map<String, Map<String, Object>> nodeMap = new HashMap<String, Map<String, Object>>();

        List root = new ArrayList();
        
        // The first row must be a root: its id becomes ROOT_ID, and every id of the same length
        // becomes a top-level node. A first row of "01", for example, makes "02" a root as well.
        if(result.size() > 0)
        	this.setRootCode(StringUtil.toString(((Map)result.get(0)).get(nodeIdFieldName))); 

        for (int i = 0; i < result.size(); i++) {
        	Map<String, Object> node = toNodeMap((Map)result.get(i));
            String nodeId = (String)node.get("id");
            // a NODE_LENGTH column overrides the default id segment length
            int nodeLength = NODE_LENGTH;
            // The NODE_LENGTH value is cast to Integer, so the driver must return that column as
            // an Integer.
            if(((Map)node.get("value")).get("NODE_LENGTH") != null)
            	nodeLength = (Integer)((Map)node.get("value")).get("NODE_LENGTH");
            
            // For "010203" with length 2 this gives "0102"; an id shorter than nodeLength gives "".
            String parentNodeId = nodeId.substring(0, Math.max(0, nodeId.length() - nodeLength));
            if(showCheck) {
                node.put("showcheck", true);
                node.put("checkstate", 0);
            }
            
            // A node whose next row is its direct child gets a ChildNodes list here. A later child
            // that is not next in order makes the list when it is attached below.
            if (i < result.size() - 1) {
	        	// The next row is converted here only to read its id and NODE_LENGTH. It is
	        	// converted again as the node of the next iteration.
	        	Map nextNode = toNodeMap((Map) result.get(i + 1));
	            String nextNodeId = (String)nextNode.get("id");
	            int nextNodeLength = NODE_LENGTH;
	            if(((Map)nextNode.get("value")).get("NODE_LENGTH") != null)
	            	nextNodeLength = (Integer)((Map)nextNode.get("value")).get("NODE_LENGTH");
	            // The test uses the next row's own segment length. For example, "01" followed by
	            // "0101" with length 2 marks "01" as a parent.
	            if (isChild(nextNodeId, nodeId, nextNodeLength)) {
	                node.put("hasChildren", true);
	                node.put("isParent", true);
	                node.put("ChildNodes", new ArrayList<Map>());
	            }            	
            }
            
            nodeMap.put(nodeId, node);

            // Roots set prevNodeId, so a direct child in the next row takes the fast path below.
            if (nodeId.equals(ROOT_ID) || nodeId.length() == ROOT_ID.length()) {
            	prevNodeId = nodeId;
            	root.add(node);
            } else {
            	// Fast path: a direct child of the previous row goes into the ChildNodes list made
            	// by the look-ahead, for example "0101" right after "01".
            	if(isChild(nodeId, prevNodeId, nodeLength)) {
            		((List)nodeMap.get(prevNodeId).get("ChildNodes")).add(node);
            	} else {
            		// Otherwise the parent is looked up by the computed parentNodeId. For example,
            		// "0102" after "010101" goes under "01", and the list is created here if the
            		// look-ahead made none. A row whose parent is absent from earlier rows is left
            		// out of the tree.
            		if(nodeMap.get(parentNodeId) != null) {
            			if(nodeMap.get(parentNodeId).get("ChildNodes") == null) {
            				nodeMap.get(parentNodeId).put("hasChildren", true);
            				nodeMap.get(parentNodeId).put("isParent", true);
            				nodeMap.get(parentNodeId).put("ChildNodes", new ArrayList<Map>());
            			}
            			((List)nodeMap.get(parentNodeId).get("ChildNodes")).add(node);
            		}
            	}
            	// prevNodeId follows every non-root row, so each sibling first checks the row
            	// before it and then falls back to parentNodeId.
            	prevNodeId = nodeId;
            }
        }

        return root;
    }

    /**
     * The id and text columns go only to "id" and "text". All other columns, NODE_LENGTH included,
     * go into value, which is where the NODE_LENGTH lookups read it. Column names must match the
     * subclass names exactly.
     */
    private Map<String, Object> toNodeMap(Map<String, Object> row) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> nodeValue = new HashMap<String, Object>();
        Iterator<String> iter = row.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            if (key.equals(nodeIdFieldName)) {
                map.put("id", row.get(key));
            } else if (key.equals(nodeTextFieldName)) {
                map.put("text", row.get(key));
            } else {
                nodeValue.put(key, row.get(key));
            }
        }
        map.put("value", nodeValue);
        return map;
    }

    /**
     * True when nodeId extends parentId by exactly nodeLength characters: "0101" extends "01" with
     * length 2, "010101" does not.
     */
    private boolean isChild(String nodeId, String parentId, int nodeLength) {
    	if(parentId.equals("")) 
    		return true;
    	
    	if(nodeId.startsWith(parentId) && nodeId.length() - parentId.length() == nodeLength)
    		return true;
    	
    	return false;
    }

    /**
     * When this is set, getData queries that data source's template for the module instead of the
     * module's default.
     */
    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Sets fixed system properties, runs a sample department query and prints the raw rows without
     * building a tree.
     */
    public static void main(String[] args) {
            System.setProperty("EAP_HOME", "E:/tomcat-7.0.40");
            System.setProperty("ECLIPSE_HOME", "E:/eclipse");
            System.setProperty("EAP_DEBUG", "true");
    
            String sql = "select distinct d.DEPT_CODE, d.DEPT_NAME, u.DEPT_CODE " +
                    "from SYS_DEPT d, SYS_USER u where (d.DEPT_CODE like u.DEPT_CODE + '%' or u.DEPT_CODE like d.DEPT_CODE + '%') " +
                    "and u.USER_CODE = ? order by d.DEPT_CODE";
            System.out.println(new DaoFactory().getTemplate("afportal").queryForList(sql,new String[]{"demo_user"}));    
    }
}
