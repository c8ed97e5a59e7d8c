/*
 * Runs a subclass-built SQL query and turns the flat rows into a nested tree of maps, placing each
 * row under an earlier row whose id is a prefix of its own. Subclasses supply the id column name,
 * the text column name and the SQL. The inherited prepare runs before the SQL is built, and the
 * values left in parameters are bound to the query. Rows must come ordered so that a parent
 * precedes its descendants. The root code is taken from the first row with a non-empty id.
 */
package com.talromex.eap.tag.tree;

import com.talromex.eap.jdbc.DaoFactory;
import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.pico.annotation.QueryService;
import com.talromex.eap.tag.base.ParameterQueryProvider;
import com.talromex.eap.util.StringUtil;
import com.talromex.eap.web.RequestContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class TreeDataExProvider extends ParameterQueryProvider {
    private int NODE_LENGTH = 2;
    /**
     * buildTreeNodeData overwrites ROOT_ID with the first non-empty id in the result, so a value
     * from setRootCode holds only when no row has an id.
     */
    private String ROOT_ID = "01";
    private String nodeIdFieldName;
    private String nodeTextFieldName;
    private String dataSource;
    /**
     * Collects SQL fragments from addOptionalStatement for subclasses to splice in through
     * getOptionalStatement. Nothing in this class clears the buffer, so fragments stay for the
     * life of the instance.
     */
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
     * setNodeIdFieldName and setNodeTextFieldName; all columns are kept
     * as node properties.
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
        ServiceLog.debug(querySQL);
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
    	List<Map<String, Object>> root = new ArrayList<Map<String, Object>>();
    	List<String> keyList = new ArrayList<String>();
    	
    	// the first row with a non-empty id gives the root code
    	if(result.size() > 0) {
        	for(int i = 0; i < result.size(); i++) {
        		String rootCode = StringUtil.toString(((Map)result.get(i)).get(nodeIdFieldName));
        		if(rootCode != null && !rootCode.equals("")) {
        			this.setRootCode(rootCode);
        			break;
        		}
        	}    	
    	}

    	for (int i = 0; i < result.size(); i++) {    		
    		Map<String, Object> node = toNodeMap((Map)result.get(i));
            String nodeId = (String)node.get("id");
            // A row whose id value is null is dropped from the tree, and a non-string id would
            // fail the cast above.
            if(nodeId == null)
            	continue;

            if(showCheck) {
                node.put("showcheck", true);
                node.put("checkstate", 0);
            }
            
            // Every node starts as a leaf with an empty ChildNodes list, so walkers such as the
            // XML writer always find a list.
            node.put("hasChildren", false);
            node.put("isParent", false);
            node.put("ChildNodes", new ArrayList<Map<String,Object>>());
            nodeMap.put(nodeId, node);
            // A node is top-level when its id equals the root code or has the same length. With
            // root "01", for example, both "01" and "02" become roots.
            if (nodeId.equals(ROOT_ID) || nodeId.length() == ROOT_ID.length()) {
            	prevNodeId = nodeId;
            	keyList.add(nodeId);
            	root.add(node);
            	continue;
            } else {
            	// Fast path: a node whose id extends the previous row's id goes under that row,
            	// for example "0101" right after "01". Because the test is a plain prefix,
            	// "010101" after "01" also lands directly under "01".
            	if(isChild(nodeId, prevNodeId) && nodeMap.get(prevNodeId) != null){
            		((List<Map<String, Object>>)nodeMap.get(prevNodeId).get("ChildNodes")).add(node);
            		nodeMap.get(prevNodeId).put("hasChildren", true);
            		nodeMap.get(prevNodeId).put("isParent", true);
            	} else {
            		// attach to the nearest earlier node whose id is a prefix
            		for(int j = keyList.size() - 1; j >= 0; j--) {
	            		if(isChild(nodeId, keyList.get(j))){
	            			((List<Map<String, Object>>)nodeMap.get(keyList.get(j)).get("ChildNodes")).add(node);
	            			nodeMap.get(keyList.get(j)).put("hasChildren", true);
	            			nodeMap.get(keyList.get(j)).put("isParent", true);
	            			break;
	            		}
            		}
            	}
            }

            // Non-root nodes update prevNodeId and keyList here, while roots do it before their
            // continue.
            prevNodeId = nodeId;
            keyList.add(nodeId);
        }

        return root;
    }

    /**
     * Relies on nodeIdFieldName and nodeTextFieldName already being set by buildTreeNodeData.
     * Column names must match them exactly.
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
            }
            
            // Every column, the id and text columns included, is also copied into value, so value
            // holds the whole row.
            nodeValue.put(key, row.get(key));
        }
        map.put("value", nodeValue);
        return map;
    }

    private boolean isChild(String nextNodeId, String curNodeId) {    
        // A plain prefix test with no length check, so any descendant matches, and an empty
        // curNodeId matches every id. The caller therefore also checks nodeMap.
        return nextNodeId.startsWith(curNodeId);
    }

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
