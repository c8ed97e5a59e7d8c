package com.talromex.eap.tag.tree.data;

import com.talromex.eap.jdbc.DaoFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Builds the whole tree at once from rows with NODE_ID and NODE_NAME. Each node hangs under the
 * node whose code is its own code minus the last levelWidth characters.
 */
public class CommonTreeBuilder
  implements ITreeBuilder
{
  /**
   * Prefix of the session attribute under which the tree tag keeps a tree's SQL, by the tree's id.
   */
  public static final String SQL_ATTRIBUTE = "eap.tree.sql.";
  private HttpServletRequest request;
  
  public CommonTreeBuilder(HttpServletRequest request)
  {
    this.request = request;
  }
  
  public JSONArray buildTree(String dsName)
  {
    // the SQL of the tree tag named by the request, from the session: a request cannot choose it
    String sql = (String)this.request.getSession().getAttribute(SQL_ATTRIBUTE + this.request.getParameter("treeId"));
    // Throws NumberFormatException if levelWidth is missing or not a number.
    int levelWidth = Integer.parseInt(this.request.getParameter("levelWidth"));
    
    JdbcTemplate jdbcTemplate = new DaoFactory().getTemplate("", dsName);
    
    JSONArray root = new JSONArray();
    
    CommonTreeNode rootNode = new CommonTreeNode("", this.request.getParameter("rootName"));
    
    List<Map<String, Object>> data = jdbcTemplate.queryForList(sql);
    Map<String, CommonTreeNode> codeMap = new HashMap<>();
    // The root is keyed by the empty code, so codes of levelWidth characters or fewer become its
    // children. With a width of 2, "0102" goes under "01", and "01" goes under the root.
    codeMap.put("", rootNode);
    for (int i = 0; i < data.size(); i++)
    {
      Map<String, Object> map = data.get(i);
      String nodeId = map.get("NODE_ID").toString();
      String nodeName = map.get("NODE_NAME").toString();
      CommonTreeNode node = new CommonTreeNode(nodeId, nodeName);
      // A repeated NODE_ID keeps only the last row's node, which is then added to its parent once
      // per row.
      codeMap.put(nodeId, node);
    }
    // Linking waits until every node is in the map, so row order does not matter for finding
    // parents.
    for (int i = 0; i < data.size(); i++)
    {
      String code = data.get(i).get("NODE_ID").toString();
      CommonTreeNode node = codeMap.get(code);
      // the parent's code is the node's code without its last level; a code whose parent is
      // missing is left out of the tree
      CommonTreeNode parent = codeMap.get(code.substring(0, Math.max(0, code.length() - levelWidth)));
      if (parent == null)
      {
        continue;
      }
      if (parent.getChildren() == null)
      {
        JSONArray children = new JSONArray();
        parent.setChildren(children);
      }
      parent.getChildren().add(node);
    }
    root.add(rootNode);
    
    return root;
  }
  
  public JSONArray getChildNodeById(String dsName, String nodeId)
  {
    return null;
  }
  
  public static void main(String[] args)
  {
    ITreeBuilder t = new CommonTreeBuilder(null);
    String s = t.buildTree("").toString().replaceAll("\\\"children\\\":\\[\\]", "\"children\":null");
    System.out.println(s);
  }
}
