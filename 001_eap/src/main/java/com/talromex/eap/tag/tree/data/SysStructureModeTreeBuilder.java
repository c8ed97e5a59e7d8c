/*
 * Supplies the structure tree built from SYS_STRUCTURE_INFO and the video points under one
 * structure node. buildTree reads every row that has an ORG_CODE, in ORDER_NUM order, and makes
 * one node per row. It nests the nodes by org-code prefix under a root built from the
 * constructor's id and name. getChildNodeById resolves the node's full flag with
 * mergeNodeFlagById, then lets SystemStructurePriv build the video subquery and returns those
 * videos as leaf nodes. Every query goes through a JdbcTemplate that DaoFactory gives for the
 * datasource name.
 */
package com.talromex.eap.tag.tree.data;

import com.talromex.eap.jdbc.DaoFactory;
import com.talromex.eap.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.springframework.jdbc.core.JdbcTemplate;

public class SysStructureModeTreeBuilder
  implements ITreeBuilder
{
  /**
   * Id and display name of the root node. The second constructor replaces each one only when it is
   * given a non-empty value.
   */
  private String ROOT_NODE_ID = "0";
  public static final String PARENT_NODE_TYPE = "2";
  public static String NODE_TYPE = "1";
  private String TREE_ROOT_NAME = "融合安防平台";
  /**
   * Number of characters per org-code level. A parent's org code is the child's code with its last
   * four characters removed, so 00010002 hangs under 0001.
   */
  public static final int TREE_LEVEL_WIDTH = 4;
  
  public SysStructureModeTreeBuilder() {}
  
  public SysStructureModeTreeBuilder(String rootNodeId, String treeRootName)
  {
    if ((rootNodeId != null) && (!"".equals(rootNodeId))) {
      this.ROOT_NODE_ID = rootNodeId;
    }
    if ((treeRootName != null) && (!"".equals(treeRootName))) {
      this.TREE_ROOT_NAME = treeRootName;
    }
  }
  
  public JSONArray buildTree(String dsName)
  {
    JdbcTemplate jdbcTemplate = new DaoFactory().getTemplate("", dsName);
    
    JSONArray root = new JSONArray();
    
    SysStructureModeTreeNode rootNode = new SysStructureModeTreeNode(this.ROOT_NODE_ID, "", this.TREE_ROOT_NAME, 1);
    rootNode.setComplete(false);
    rootNode.setHasChildren(true);
    rootNode.setOrgCode("");
    rootNode.setIsexpand(true);
    rootNode.setNodeType(PARENT_NODE_TYPE);
    String sql = "select ID, PARENT_NODE_ID, NODE_FLAG, NODE_NAME, NODE_LEVEL, ORG_CODE from SYS_STRUCTURE_INFO where ORG_CODE is not null order by ORDER_NUM";
    
    List<Map<String, Object>> data = jdbcTemplate.queryForList(sql);
    Map<String, SysStructureModeTreeNode> orgCodeMap = new HashMap<>();
    // The root is stored under the empty code, so any org code of four characters or fewer takes
    // the root as its parent. A repeated org code maps to the node of its last row, and that node
    // is added to its parent once per row.
    orgCodeMap.put("", rootNode);
    for (int i = 0; i < data.size(); i++)
    {
      Map<String, Object> map = data.get(i);
      SysStructureModeTreeNode sysNode = createTreeNode(map);
      
      String orgCode = sysNode.getOrgCode();
      orgCodeMap.put(orgCode, sysNode);
    }
    // The second pass starts only after every node exists, so a child read before its parent still
    // finds it. Within each parent, children keep ORDER_NUM order.
    for (int i = 0; i < data.size(); i++)
    {
      Map<String, Object> map = data.get(i);
      String orgCode = map.get("ORG_CODE").toString();
      SysStructureModeTreeNode sysNode = orgCodeMap.get(orgCode);
      // the parent's org code is the node's org code without its last level; a node whose parent
      // is missing is left out of the tree
      SysStructureModeTreeNode parent = orgCodeMap.get(orgCode.substring(0, Math.max(0, orgCode.length() - TREE_LEVEL_WIDTH)));
      if (parent == null)
      {
        continue;
      }
      if (parent.getChildren() == null)
      {
        JSONArray children = new JSONArray();
        parent.setChildren(children);
      }
      parent.getChildren().add(sysNode);
    }
    root.add(rootNode);
    return root;
  }
  
  private SysStructureModeTreeNode createTreeNode(Map<String, Object> map)
  {
    // ID, PARENT_NODE_ID and NODE_LEVEL are cast to Integer, so these columns must come back as
    // Integer values. A null NODE_LEVEL fails on unboxing.
    String curNodeId = (Integer)map.get("ID") + "";
    String pId = (Integer)map.get("PARENT_NODE_ID") + "";
    String nodeFlag = (String)map.get("NODE_FLAG");
    String text = (String)map.get("NODE_NAME");
    String orgCode = (String)map.get("ORG_CODE");
    int indexnum = (Integer)map.get("NODE_LEVEL");
    SysStructureModeTreeNode sysNode = new SysStructureModeTreeNode(curNodeId, pId, text, indexnum);
    sysNode.setComplete(false);
    sysNode.setHasChildren(true);
    sysNode.setNodeFlag(nodeFlag);
    sysNode.setNodeType(PARENT_NODE_TYPE);
    sysNode.setParentNodeType(PARENT_NODE_TYPE);
    sysNode.setOrgCode(orgCode);
    return sysNode;
  }
  
  public static Map<String, Object> getNodeFlagById(String dsName, String nodeId)
  {
    String sql = "select * from SYS_STRUCTURE_INFO WHERE ID=?";
    
    List<Map<String, Object>> result = new DaoFactory().getTemplate("", dsName).queryForList(sql, new Object[] { nodeId });
    if ((result != null) && (result.size() > 0))
    {
      return result.get(0);
    }
    return null;
  }
  
  /**
   * Joins NODE_FLAG values from the topmost ancestor down, recursing on PARENT_NODE_ID until it
   * reaches 0. Example: node 7 has flag 03 and sits under node 5 with flag 01, whose parent is 0,
   * so the result is 0103. A missing node gives null.
   */
  public static String mergeNodeFlagById(String dsName, String nodeId)
  {
    Map<String, Object> row = getNodeFlagById(dsName, nodeId);
    if (row == null) {
      return null;
    }
    String nodeFlag = row.get("NODE_FLAG").toString();
    String parentNodeId = row.get("PARENT_NODE_ID").toString();
    if ("0".equals(parentNodeId)) {
      return nodeFlag;
    }
    return mergeNodeFlagById(dsName, parentNodeId) + nodeFlag;
  }
  
  public JSONArray getChildNodeById(String dsName, String curNodeId)
  {
    JSONArray root = new JSONArray();
    
    JdbcTemplate jdbc = new DaoFactory().getTemplate("", dsName);
    
    // Permissions are evaluated as admin. For admin, SystemStructurePriv skips the role query and
    // passes every flag check.
    SystemStructurePriv ssp = new SystemStructurePriv("admin", dsName);
    
    String curNodeFlag = mergeNodeFlagById(dsName, curNodeId);
    if (curNodeFlag == null) {
      return root;
    }
    // The subquery keeps videos whose flag starts with the zero-padded node flag. The outer LIKE
    // also requires the unpadded flag, bound as a parameter.
    String subSQl = ssp.getCurNodeVideoPointInfoSubQuery(curNodeFlag);
    
    String sql = "SELECT t.VIDEOID,t.VIDEOFLAG,t.CLIENTX,t.CLIENTY,t.VIDEONAME,t.BASETYPE,t.ISUSED,t.NETFLAG,t.ISVALID FROM ( " + subSQl + ") t WHERE t.VIDEOFLAG like ? " + " order by VIDEONAME ";
    
    List<Map<String, Object>> data = jdbc.queryForList(sql, new Object[] { curNodeFlag + "%" });
    int indexnum = 1;
    for (Map<String, Object> map : data)
    {
      String id = StringUtil.toString(map.get("VIDEOID"));
      String text = StringUtil.toString(map.get("VIDEONAME"));
      String videoFlag = StringUtil.toString(map.get("VIDEOFLAG"));
      String clientX = StringUtil.toString(map.get("CLIENTX"));
      String clientY = StringUtil.toString(map.get("CLIENTY"));
      String baseType = StringUtil.toString(map.get("BASETYPE"));
      String isused = StringUtil.toString(map.get("ISUSED"));
      String netFlag = StringUtil.toString(map.get("NETFLAG"));
      String isValid = StringUtil.toString(map.get("ISVALID"));
      
      SysStructureModeTreeNode sysNode = new SysStructureModeTreeNode(id, curNodeId, text, indexnum);
      sysNode.setComplete(true);
      sysNode.setNodeFlag(videoFlag);
      sysNode.setNodeType(NODE_TYPE);
      sysNode.setParentNodeType(PARENT_NODE_TYPE);
      sysNode.setClientX(clientX);
      sysNode.setClientY(clientY);
      sysNode.setBaseType(baseType);
      sysNode.setIsused(isused);
      sysNode.setNetFlag(netFlag);
      sysNode.setIsValid(isValid);
      
      root.add(sysNode);
      
      indexnum++;
    }
    return root;
  }
}
