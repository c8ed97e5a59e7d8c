/*
 * Works out which structure flags a user may see and turns them into SQL fragments over the video
 * point table. The constructor loads the user's role flags once into flagList. Admin skips that
 * query and keeps an empty list. A null list, from no rows or a failed query, denies everything.
 * The other methods compare flags against that list by prefix and build LIKE conditions and
 * subqueries from it. They pad node flags with zeros through SystemStructureBean and add NOT
 * EXISTS clauses for videos that the user's roles filter out.
 */
package com.talromex.eap.tag.tree.data;

import com.talromex.eap.jdbc.DaoFactory;
import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.smp.Permission;
import com.talromex.eap.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SystemStructurePriv
{
  private String dsName;
  private String userCode = "";
  private ArrayList<String> flagList = new ArrayList<>();
  
  public SystemStructurePriv(String userCode, String dsName)
  {
    this.userCode = userCode;
    this.dsName = dsName;
    if (!"admin".equals(userCode))
    {
      String sql = "select b.ROLE_FLAG from USER_ZZJG_ROLE_REL a, SYS_STRUCTURE_ROLE_FLAG b where a.USERCODE=?" + " and a.ROLEID=b.ROLEID";
      try
      {
        List<Map<String, Object>> roleFlagList = new DaoFactory().getTemplate("", dsName).queryForList(sql, new Object[] { userCode });
        if ((roleFlagList == null) || (roleFlagList.size() == 0))
        {
          this.flagList = null;
        }
        else
        {
          this.flagList = new ArrayList<>();
          for (Map<String, Object> row : roleFlagList)
          {
            String roleFlag = row.get("ROLE_FLAG").toString();
            this.flagList.add(roleFlag);
          }
        }
      }
      catch (Exception ex)
      {
        this.flagList = null;
        ServiceLog.error("[SystemStructurePriv] exception -> " + ex.getMessage());
      }
    }
  }
  
  /**
   * A node flag is allowed when it starts with one of the role flags. Role flag 01 grants 01, 0102
   * and 010203, but not 02.
   */
  public boolean isExistNodeFlagPriv(String nodeFlag)
  {
    if ("admin".equals(this.userCode)) {
      return true;
    }
    if (this.flagList == null) {
      return false;
    }
    for (String flag : this.flagList) {
      if (nodeFlag.startsWith(flag)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Admin gets nodeFlag itself, and an empty nodeFlag gets the whole role list. Otherwise the
   * result is the role flags lying below nodeFlag. If a role flag covers nodeFlag, the list is
   * reset to just nodeFlag and the scan stops. Null means nothing under the node is visible.
   */
  public ArrayList<String> getUserSubNodePrivFlagList(String nodeFlag)
  {
    ArrayList<String> privFlagList = new ArrayList<>();
    if ("admin".equals(this.userCode))
    {
      privFlagList.add(nodeFlag);
      return privFlagList;
    }
    if (this.flagList == null) {
      return null;
    }
    if (StringUtil.trim(nodeFlag).equals("")) {
      return this.flagList;
    }
    for (String privFlag : this.flagList)
    {
      if (privFlag.startsWith(nodeFlag)) {
        privFlagList.add(privFlag);
      }
      if (nodeFlag.startsWith(privFlag))
      {
        privFlagList = new ArrayList<>();
        privFlagList.add(nodeFlag);
        break;
      }
    }
    if (privFlagList.size() == 0) {
      return null;
    }
    return privFlagList;
  }
  
  /**
   * Keeps the children of nodeId whose full flag (prefixNodeFlag plus NODE_FLAG) lies on a path
   * to, or below, a role flag. Example: with role flag 0102 and prefix 01, child 02 passes and
   * child 03 does not. An empty role list, as for admin, returns every child; a null list returns
   * none.
   */
  public List<Map<String, Object>> getUserPrivByNodeId(String nodeId, String prefixNodeFlag)
  {
    List<Map<String, Object>> roleNodeList = new ArrayList<>();
    if (this.flagList == null) {
      return roleNodeList;
    }
    String sql = "select * from SYS_STRUCTURE_INFO where PARENT_NODE_ID=?" + " order by ORDER_NUM";
    
    roleNodeList = new DaoFactory().getTemplate("", this.dsName).queryForList(sql, new Object[] { nodeId });
    List<Map<String, Object>> privNodeList = new ArrayList<>();
    if (this.flagList.size() > 0)
    {
      String rowFlag = null;
      for (Map<String, Object> rm : roleNodeList)
      {
        rowFlag = rm.get("NODE_FLAG").toString();
        rowFlag = prefixNodeFlag + rowFlag;
        for (String str : this.flagList) {
          if ((rowFlag.startsWith(str)) || (str.startsWith(rowFlag)))
          {
            privNodeList.add(rm);
            break;
          }
        }
      }
      return privNodeList;
    }
    return roleNodeList;
  }
  
  /**
   * ORs LIKE tests over the column: each role flag as a prefix, each role flag's padded form, and
   * the padded form of every distinct parent flag that SystemStructureBean reports. A failed
   * parent lookup is logged and skipped. A null role list gives 1=0; an empty one gives (1 = 1),
   * which callers drop.
   */
  private String getVideoFlagColumnPrivSqlCondition(String flagColumnName)
  {
    String sqlCondition = "";
    if (this.flagList == null) {
      return "1=0";
    }
    if (this.flagList.size() == 0) {
      return "(1 = 1)";
    }
    SystemStructureBean bean = new SystemStructureBean(this.dsName);
    
    ArrayList<String> parentFlagList = new ArrayList<>();
    for (int i = 0; i < this.flagList.size(); i++)
    {
      String nodeFlag = this.flagList.get(i);
      if (i > 0) {
        sqlCondition = sqlCondition + " or ";
      }
      sqlCondition = sqlCondition + flagColumnName + " like '" + this.flagList.get(i) + "%' " + " or " + getCurNodeDeviceFlagSqlConditon(flagColumnName, nodeFlag);
      try
      {
        ArrayList<String> tParentFlagList = bean.getParentNodeFlagByNodeFullFlag(nodeFlag);
        for (String parentFlag : tParentFlagList) {
          if (!parentFlagList.contains(parentFlag)) {
            parentFlagList.add(parentFlag);
          }
        }
      }
      catch (SQLException e)
      {
        e.printStackTrace();
        ServiceLog.error("[SystemStructurePriv.getVideoFlagColumnPrivSqlCondition] exception -> " + e.getMessage());
      }
    }
    for (String parentFlag : parentFlagList) {
      if (sqlCondition.length() > 0) {
        sqlCondition = sqlCondition + " or " + getCurNodeDeviceFlagSqlConditon(flagColumnName, parentFlag);
      }
    }
    sqlCondition = "(" + sqlCondition + ")";
    
    return sqlCondition;
  }
  
  /**
   * Excludes videos that any of the user's roles lists in ZZJG_ROLE_FILTER_VIDEO_REL, matched on
   * videoIdColumnName. Admin gets (1 = 1).
   */
  public String getFilterVideoSqlCondition(String videoIdColumnName)
  {
    String sql = "";
    if ("admin".equals(this.userCode))
    {
      sql = "(1 = 1)";
      return sql;
    }
    sql = " not exists (select 1 from USER_ZZJG_ROLE_REL ur1, ZZJG_ROLE_FILTER_VIDEO_REL rv2 where ur1.ROLEID = rv2.ROLEID and ur1.USERCODE='" + Permission.escapeSql(this.userCode) + "'" + " and rv2.VIDEOID=" + videoIdColumnName + ")";
    
    return sql;
  }
  
  /**
   * The same exclusion, applied only to filtered videos whose flag starts with the padded
   * nodeFlag. Videos outside that node are not excluded by it.
   */
  public String getCurNodeFilterVideoSqlCondition(String videoIdColumnName, String videoFlagColumnName, String nodeFlag)
  {
    String sql = "";
    if ("admin".equals(this.userCode))
    {
      sql = "(1 = 1)";
      return sql;
    }
    String nodeFillFlag = getNodeFillFlagStr(nodeFlag);
    sql = " not exists (select 1 from USER_ZZJG_ROLE_REL ur1, ZZJG_ROLE_FILTER_VIDEO_REL rv2 where ur1.ROLEID = rv2.ROLEID and ur1.USERCODE='" + Permission.escapeSql(this.userCode) + "'" + " and rv2.VIDEOID=" + videoIdColumnName + " and " + videoFlagColumnName + " like '" + Permission.escapeSql(nodeFillFlag) + "%'" + ")";
    
    return sql;
  }
  
  /**
   * Fragments equal to (1 = 1) are left out, so for admin the result selects every video point.
   */
  public String getAllPrivVideoPointInfoSubQuery()
    throws SQLException
  {
    String videoFlagSqlCondition = getVideoFlagColumnPrivSqlCondition("videoflag");
    String videoFilterSqlCondition = getFilterVideoSqlCondition("v.videoid");
    String sql = "select * from videopointinfo v where 1=1 " + ("(1 = 1)".equals(videoFlagSqlCondition) ? "" : new StringBuilder().append(" and ").append(videoFlagSqlCondition).toString()) + " " + ("(1 = 1)".equals(videoFilterSqlCondition) ? "" : new StringBuilder().append(" and ").append(videoFilterSqlCondition).toString());
    
    return sql;
  }
  
  public String getCurNodeVideoPointInfoSubQuery(String nodeFlag)
  {
    String sql = "";
    String curNodeSqlCond = getCurNodeDeviceFlagSqlConditon("videoflag", nodeFlag);
    // A denied node yields 1=0 here, so the subquery returns no rows.
    if ("1=0".equals(curNodeSqlCond)) {
      sql = "select * from videopointinfo v where  " + curNodeSqlCond + " and " + getFilterVideoSqlCondition("v.VIDEOID");
    } else {
      sql = " select * from videopointinfo v where 1=1 and " + curNodeSqlCond + " and " + getFilterVideoSqlCondition("v.VIDEOID");
    }
    return sql;
  }
  
  /**
   * Takes in the permitted subtrees under nodeFlag, not just flags padded from the node itself.
   */
  public String getCurNodeAllVideoPointInfoSubQuery(String nodeFlag)
  {
    String nodeSqlCondition = getCurNodeAllDeviceFlagSqlCondition("videoflag", nodeFlag);
    String filterSqlCondition = getFilterVideoSqlCondition("v.VIDEOID");
    String sql = " select * from VIDEOPOINTINFO v where 1=1  " + ("(1 = 1)".equals(nodeSqlCondition) ? "" : new StringBuilder().append(" and ").append(nodeSqlCondition).toString()) + " " + ("(1 = 1)".equals(filterSqlCondition) ? "" : new StringBuilder().append(" and ").append(filterSqlCondition).toString());
    
    return sql;
  }
  
  /**
   * A denied node gives 1=0. Otherwise the LIKE uses the zero-padded flag, so it matches only
   * flags whose structure part is this node's flag followed by zeros. Flags of deeper nodes do not
   * match.
   */
  public String getCurNodeDeviceFlagSqlConditon(String flagColumnName, String nodeFlag)
  {
    String sql = "";
    if (!isExistNodeFlagPriv(nodeFlag)) {
      return "1=0";
    }
    sql = flagColumnName + " like '" + Permission.escapeSql(getNodeFillFlagStr(nodeFlag)) + "%'";
    return sql;
  }
  
  // pads the node flag with zeros up to the structure part of a full flag
  private String getNodeFillFlagStr(String nodeFlag)
  {
    String fillFlag = "";
    SystemStructureBean sysBean = new SystemStructureBean(this.dsName);
    int sysFlagLen = sysBean.getSysStructureInfoSysFlagLength(); int deviceFlagLen = sysBean.getSysStructureInfoDeviceFlagLength();
    // Example: with a structure-flag length of 12 and a device-flag length of 4, flag 0102 gets 12
    // - 4 - 4 = 4 zeros and becomes 01020000.
    int fillLen = sysFlagLen - deviceFlagLen - nodeFlag.length();
    String fillStr = StringUtil.copyString(fillLen, "0");
    fillFlag = nodeFlag + fillStr;
    
    return fillFlag;
  }
  
  /**
   * An empty permitted flag returns (1 = 1) at once. Example: role flags 0102 and 0105 with
   * nodeFlag 01 give (videoflag like '0102%' or videoflag like '0105%'). The node's own padded
   * condition is added only when 01 itself is permitted.
   */
  public String getCurNodeAllDeviceFlagSqlCondition(String flagColumnName, String nodeFlag)
  {
    String sqlCondition = "";
    ServiceLog.info("[SystemStructurePriv.getCurNodeAllDeviceFlagSqlCondition] nodeFlag = " + nodeFlag);
    ArrayList<String> privFlagList = getUserSubNodePrivFlagList(nodeFlag);
    if (privFlagList == null) {
      return "1=0";
    }
    for (int i = 0; i < privFlagList.size(); i++)
    {
      String privFlag = StringUtil.trim(privFlagList.get(i));
      if ("".equals(privFlag))
      {
        sqlCondition = "(1 = 1)";
        return sqlCondition;
      }
      if (sqlCondition.length() > 0) {
        sqlCondition = sqlCondition + " or ";
      }
      sqlCondition = sqlCondition + flagColumnName + " like '" + Permission.escapeSql(privFlagList.get(i)) + "%' ";
    }
    if (isExistNodeFlagPriv(nodeFlag))
    {
      if (sqlCondition.length() > 0) {
        sqlCondition = sqlCondition + " or ";
      }
      sqlCondition = sqlCondition + getCurNodeDeviceFlagSqlConditon(flagColumnName, nodeFlag);
    }
    sqlCondition = "(" + sqlCondition + ")";
    
    return sqlCondition;
  }
}
