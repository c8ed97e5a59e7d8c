/*
 * Keeps a tree of coded nodes in SYS_STRUCTURE_INFO and a settings row in SYS_FLAG_SET_INFO,
 * reached through the data source named at construction. Each node stores only its own flag
 * segment. Its full flag is built by walking PARENT_NODE_ID upward to the root id "0" and joining
 * the ancestors' segments in front of its own. The settings give a total system flag length and a
 * device flag length. Device flags are made by zero-filling a node's full flag to their difference
 * and appending a serial. Mutating methods report their outcome as single-quoted JSON-like status
 * text, and each query obtains a fresh template from DaoFactory.
 */
package com.talromex.eap.tag.tree.data;

import com.talromex.eap.jdbc.DaoFactory;
import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class SystemStructureBean
{
	/**
	 * The only instance state; every DaoFactory.getTemplate call in this class passes it as the
	 * second argument.
	 */
	private String dsName;

	/**
	 * 系统结构 根节点ID
	 */
	public final static String ROOT_NODE_ID = "0";
	/**
	 * 系统结构 根节点的节点级别
	 */
	public final static String ROOT_NODE_LEVEL = "0";

	/**
	 * 系统结构 节点级别 -> 省一级
	 */
	public final static String PROVINCE_NODE_LEVEL = "1";

	/**
	 * 系统结构 节点级别 -> 市一级
	 */
	public final static String CITY_NODE_LEVEL = "2";

	/**
	 * 系统结构 节点级别 -> 区县一级
	 */
	public final static String AREA_NODE_LEVEL = "3";

	/**
	 * 系统结构 节点级别 -> 基础单位一级
	 */
	public final static String UNIT_NODE_LEVEL = "4";

	/**
	 * 系统设置的参数->CS标准
	 */
	public final static int CS_STANDARD = 1;

	/**
	 * 系统设置的参数->国标标准
	 */
	public final static int GB_STANDARD = 2;

	/**
	 * 系统参数设置中，国标标准的时，系统标识长度为20的
	 */
	public final static int GB_STANDARD_FLAG_LENGTH = 20;

	/**
	 * 构造函数
	 *
	 * @param dsName
	 *            数据源名称
	 */
	public SystemStructureBean(String dsName) {
		this.dsName = dsName;
	}

	/**
	 * 获取系统设置的编码标准，是否为国标标准
	 *
	 * @return 是否为国标标准
	 */
	public boolean isSysGbStandard() {
		// A null row means the settings were never saved, which counts as not GB.
		Map<String, Object> row = this.getSysFlagSetInfo();
		if (row == null) {
			return false;
		}
		// SYS_STANDARD is read as text and parsed, so a stored 2 matches GB_STANDARD and a stored
		// 1 (CS_STANDARD) does not.
		int sysStandard = Integer.parseInt(row.get("SYS_STANDARD").toString());
		if (sysStandard == GB_STANDARD) {
			return true;
		}
		return false;
	}

	/**
	 * 系统是否已进行参数设置
	 *
	 * @return 是否已进行系统参数设置
	 */
	public boolean isSysFlagSetInfo() {
		// There is no filter, so any row at all means the settings are present.
		String sql = "select count(*) from SYS_FLAG_SET_INFO where 1=1";
		if (new DaoFactory().getTemplate("", this.dsName).queryForObject(sql,
				Integer.class) > 0)
			return true;
		return false;
	}

	/**
	 * 添加系统参数设置信息
	 *
	 * @param sysStandard
	 *            系统标识设置
	 * @param systemFlagLength
	 *            系统标识长度设置
	 * @param deviceFlagLength
	 *            设备标识长度设置
	 * @return 执行的状态是否成功
	 */
	public String addSysFlagSetInfo(String sysStandard, String systemFlagLength,
			String deviceFlagLength) {
		String result = "";
		// The insert runs only when the count is zero; once a row exists, this method only returns
		// the error reply and never overwrites the settings.
		if (!isSysFlagSetInfo())
			try {
				String sql = "insert into SYS_FLAG_SET_INFO(SYS_STANDARD, SYS_FLAG_LENGTH, DEVICE_FLAG_LENGTH)values(";

				sql = sql + "?,?,?)";
				new DaoFactory().getTemplate("", this.dsName).update(sql, sysStandard, systemFlagLength, deviceFlagLength);
				result = "{'status':'success','message':'设置成功！'}";
			} catch (Exception ex) {
				// Any failure in the insert is turned into an error reply instead of propagating
				// to the caller.
				result = "{'status':'error','message':'设置失败，" + ex.getMessage() + "'}";
			}
		else {
			result = "{'status':'error','message':'系统编码参数已经初始化，不能重复设置！'}";
		}

		return result;
	}

	/**
	 * 获取系统参数设置信息
	 *
	 * @return 系统参数设置信息
	 */
	public Map<String, Object> getSysFlagSetInfo() {
		String sql = "select * from SYS_FLAG_SET_INFO where 1=1";
		return queryForRow(sql);
	}

	/**
	 * The query's first row, or null when it has none (Spring's queryForMap throws there).
	 */
	private Map<String, Object> queryForRow(String sql, Object... args) {
		// The varargs are bound in order to the query's ? placeholders.
		List<Map<String, Object>> rows = new DaoFactory().getTemplate("", this.dsName).queryForList(sql, args);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * 执行查询，返回结果行中指定列的值
	 *
	 * @param sql
	 *            查询语句
	 * @param column
	 *            列名
	 * @return 列值，无结果时为null
	 */
	private String getSingleValue(String sql, String column) {
		// Returns null both when there is no row and when the column value is null, so callers
		// cannot tell those two cases apart.
		Map<String, Object> result = queryForRow(sql);
		if (result != null && result.get(column) != null)
			return result.get(column).toString();
		return null;
	}

	/**
	 * 获取下一个系统结构信息表ID值，要通过查询，得到最大的
	 *
	 * @return 下一个系统结构信息表ID值
	 * @throws SQLException
	 */
	public String getNextSysStructureInfoId() throws SQLException {
		// The increment is computed by the database over all nodes, not per parent; with a maximum
		// ID of 7 the result is "8".
		String nextID = getSingleValue("SELECT MAX(ID)+1 NEXTID FROM SYS_STRUCTURE_INFO", "NEXTID");
		// MAX is NULL on an empty table: the first ID is 1.
		return nextID == null ? "1" : nextID;
	}

	/**
	 * 获取同级下一个节点(系统结构信息表)的序号，要通过查询，得到最大的
	 *
	 * @param parentNodeId
	 *            上级ID
	 * @return 下一个节点的序号
	 * @throws SQLException
	 */
	public String getNextSysStructureInfoOrderNum(String parentNodeId)
			throws SQLException {
		// The maximum is taken among siblings only, so children 1, 2 and 5 of one parent give "6"
		// regardless of other parents.
		String sql = "SELECT MAX(ORDER_NUM)+1 NEXT_ORDER_NUM FROM SYS_STRUCTURE_INFO";
		sql = sql + " where PARENT_NODE_ID=?";
		Map<String, Object> row = queryForRow(sql, parentNodeId);
		String nextID = null;
		// MAX is NULL for a parent with no children: the first child is 1.
		if (row != null)
			nextID = row.get("NEXT_ORDER_NUM") == null ? "1" : row.get("NEXT_ORDER_NUM").toString();
		return nextID;
	}

	/**
	 * 获取系统结构的子节点列表信息
	 *
	 * @param nodeId
	 *            父节点ID
	 * @return 节点列表
	 * @throws SQLException
	 */
	public List<Map<String, Object>> getSysStructureChildList(String nodeId)
			throws SQLException {
		// ORDER_NUM sorting gives sibling display order, which saveSysStructureNodeOrderNum
		// rewrites.
		String sql = "select * from SYS_STRUCTURE_INFO where PARENT_NODE_ID=?"
				+ " order by ORDER_NUM";
		return new DaoFactory().getTemplate("", this.dsName).queryForList(sql, nodeId);
	}

	/**
	 * 根据系统结构节点表的ID，获取节点完整的结构标识码
	 *
	 * @param nodeId
	 *            节点ID
	 * @return 节点全标识码
	 */
	public String getNodeFullFlagByNodeId(String nodeId) {
		String nodeFullFlag = "";
		// An unknown node id yields an empty full flag rather than an exception.
		Map<String, Object> nodeRow = getSysStructureInfo(nodeId);
		if (nodeRow == null) {
			return nodeFullFlag;
		}
		String nodeFlag = nodeRow.get("NODE_FLAG").toString();
		// Example: a node with flag "03" whose parent has "01" and grandparent (a child of root)
		// has "44" gets "4401" from the parent chain, so the result is "440103".
		nodeFullFlag = getParentNodeFullFlagByNodeId(nodeId) + nodeFlag;
		return nodeFullFlag;
	}

	/**
	 * 根据系统结构节点表的ID，获取父亲节点完整的结构标识码
	 *
	 * @param nodeId
	 *            节点ID
	 * @return 父亲节点全标识码
	 */
	public String getParentNodeFullFlagByNodeId(String nodeId) {
		String parentNodeFlag = "";
		// The root has no ancestors, so its parent prefix is empty.
		if (ROOT_NODE_ID.equals(nodeId)) {
			return parentNodeFlag;
		}
		Map<String, Object> nodeRow = getSysStructureInfo(nodeId);
		String parentNodeId = nodeRow.get("PARENT_NODE_ID").toString();
		// A top-level node's parent is the root, which contributes no segment, so the recursion
		// stops here.
		if (ROOT_NODE_ID.equals(parentNodeId)) {
			return parentNodeFlag;
		}
		Map<String, Object> parentNodeRow = getSysStructureInfo(parentNodeId);
		if (parentNodeRow != null) {
			parentNodeFlag = parentNodeRow.get("NODE_FLAG").toString();
		}
		// The parent's own prefix is prepended by recursing on the parent id, so segments end up
		// ordered from highest level to lowest.
		parentNodeFlag = getParentNodeFullFlagByNodeId(parentNodeId) + parentNodeFlag;
		return parentNodeFlag;
	}

	/**
	 * 根据系统结构的完整长度码，获取所有父节点结构标识码
	 *
	 * @param nodeFullFlag
	 *            系统结构全标识码
	 * @return 父亲链上节点的标识码列表(级别由高到低)
	 * @throws SQLException
	 */
	public ArrayList<String> getParentNodeFlagByNodeFullFlag(String nodeFullFlag)
			throws SQLException {
		ArrayList<String> parentNodeFlagList = new ArrayList<String>();
		int iNodeFlagLenth = nodeFullFlag.length();
		int iTempLen = 0;
		// One row per distinct level and length pair, in level order; the running sum below is
		// only a valid prefix length when each level has a single flag length.
		String sql = "select distinct NODE_LEVEL, NODE_FLAG_LENGTH from SYS_STRUCTURE_INFO order by NODE_LEVEL";
		List<Map<String, Object>> result = new DaoFactory().getTemplate("", this.dsName).queryForList(sql);
		for (Map<String, Object> row : result) {
			String nodeFlagLength = row.get("NODE_FLAG_LENGTH").toString();
			iTempLen += Integer.parseInt(nodeFlagLength);
			// Reaching exactly the full length means the remaining segment is the node's own, so
			// it is not added as a parent.
			if (iTempLen == iNodeFlagLenth) {
				break;
			}
			if (iTempLen < iNodeFlagLenth) {
				// Example: level lengths 2, 2, 2 and full flag "440103" add "44" and "4401", then
				// stop when the sum reaches 6.
				String parentNodeFlag = nodeFullFlag.substring(0, iTempLen);
				parentNodeFlagList.add(parentNodeFlag);
			}
		}
		return parentNodeFlagList;
	}

	/**
	 * 根据系统结构的完整长度码，获取等同的节点ID
	 *
	 * @param nodeFullFlag
	 *            系统结构全标识码
	 * @return 系统结构节点ID
	 * @throws SQLException
	 */
	public String getNodeIdByNodeFullFlag(String nodeFullFlag)
			throws SQLException {
		String nodeId = "";
		int iNodeFlagLenth = nodeFullFlag.length();
		int iTempLen = 0;
		String sTempFlag = "";
		String sTempNodeLevel = "";
		String sql = "select distinct NODE_LEVEL, NODE_FLAG_LENGTH from SYS_STRUCTURE_INFO order by NODE_LEVEL";
		List<Map<String, Object>> result = new DaoFactory().getTemplate("", this.dsName).queryForList(sql);
		for (Map<String, Object> row : result) {
			String nodeLevel = row.get("NODE_LEVEL").toString();
			String nodeFlagLength = row.get("NODE_FLAG_LENGTH").toString();
			iTempLen += Integer.parseInt(nodeFlagLength);
			// The level whose cumulative length equals the flag length is the node's level, and
			// its own segment is the last nodeFlagLength characters.
			if (iTempLen == iNodeFlagLenth) {
				// Example: level lengths 2, 2, 2 and flag "440103" give level 3 and segment "03".
				sTempFlag = nodeFullFlag.substring(
						iNodeFlagLenth - Integer.parseInt(nodeFlagLength),
						iNodeFlagLenth);
				sTempNodeLevel = nodeLevel;
				break;
			}
		}
		sql = "select * from SYS_STRUCTURE_INFO where NODE_LEVEL=?"
				+ " and NODE_FLAG=?";
		// The lookup uses only the level and the last segment, so if two nodes at that level share
		// the segment under different parents, the first row returned decides the id.
		List<Map<String, Object>> resultList = new DaoFactory().getTemplate("", this.dsName).queryForList(sql, sTempNodeLevel, sTempFlag);
		if ((resultList == null) || (resultList.size() == 0))
			return nodeId;
		nodeId = resultList.get(0).get("ID").toString();
		return nodeId;
	}

	/**
	 * 根据父节点的ID，获取子节点的JSON信息列表
	 *
	 * @param nodeId
	 *            父节点ID
	 * @return JSON格式的子节点信息列表
	 * @throws SQLException
	 * @throws Exception
	 */
	public String getSysStructureChildNodeJsonInfo(String nodeId)
			throws SQLException, Exception {
		String nodeJsonInfo = "";
		JSONArray nodeArray = new JSONArray();
		List<Map<String, Object>> nodeList = getSysStructureChildList(nodeId);
		// Each child becomes an object with its name, id, order and own segment, all as strings,
		// kept in ORDER_NUM order; a node with no children gives "[]".
		for (Map<String, Object> row : nodeList) {
			JSONObject nodeObject = new JSONObject();
			nodeObject.put("nodeName", row.get("NODE_NAME").toString());
			nodeObject.put("nodeId", row.get("ID").toString());
			nodeObject.put("orderNum", row.get("ORDER_NUM").toString());
			nodeObject.put("nodeFlag", row.get("NODE_FLAG").toString());
			nodeArray.add(nodeObject);
		}
		nodeJsonInfo = JSONValue.toJSONString(nodeArray);
		System.out.println("[SystemStructureBean.getSysStructureChildNodeJsonInfo] nodeJsonInfo = " + nodeJsonInfo);
		return nodeJsonInfo;
	}

	/**
	 * 判断节点是否有子节点
	 *
	 * @param nodeId
	 *            节点ID
	 * @return 是否有子节点
	 */
	public boolean isNodeHashChild(String nodeId) {
		// Counts direct children only; the query is the same as in isExistChildNode.
		String sql = "select count(*) from SYS_STRUCTURE_INFO where PARENT_NODE_ID=?";
		if (new DaoFactory().getTemplate("", this.dsName).queryForObject(sql, Integer.class, nodeId) > 0)
			return true;
		return false;
	}

	/**
	 * 判断节点标识码是否已存在
	 *
	 * @param parentNodeId
	 *            父节点ID
	 * @param nodeFlag
	 *            节点标识码
	 * @return 该标识码是否已存在在本层级的节点中
	 */
	public boolean isNodeFlagExist(String parentNodeId, String nodeFlag) {
		// Uniqueness is checked only among siblings, so the same segment may appear under a
		// different parent.
		String sql = "select * from SYS_STRUCTURE_INFO where PARENT_NODE_ID=?"
				+ " and NODE_FLAG=?";
		ServiceLog.info("[SystemStructureBean.isNodeFlagExist] sql -> " + sql);
		boolean isExist = queryForRow(sql, parentNodeId, nodeFlag) != null;
		ServiceLog.info("[SystemStructureBean.isNodeFlagExist] isExist -> " + isExist);
		return isExist;
	}

	/**
	 * 判断节点名称是否已存在
	 *
	 * @param parentNodeId
	 *            父节点ID
	 * @param nodeName
	 *            节点名称
	 * @return 该名称是否已存在在本层级的节点中
	 */
	public boolean isNodeNameExist(String parentNodeId, String nodeName) {
		// Names are likewise compared only among children of the same parent.
		String sql = "select * from SYS_STRUCTURE_INFO where PARENT_NODE_ID=?"
				+ " and NODE_NAME=?";
		ServiceLog.info("[SystemStructureBean.isNodeFlagExist] sql -> " + sql);
		if (queryForRow(sql, parentNodeId, nodeName) != null)
			return true;
		return false;
	}

	/**
	 * 添加系统结构节点
	 *
	 * @param nodeName
	 *            节点名称
	 * @param nodeFlag
	 *            节点标识码
	 * @param parentNodeId
	 *            父节点ID
	 * @return 执行的状态是否成功
	 */
	public String addSysStructureInfo(String nodeName, String nodeFlag,
			String parentNodeId) {
		String result = "";
		try {
			// The ID and the order number come from two separate reads made before the insert.
			String nodeId = getNextSysStructureInfoId();
			String orderNum = getNextSysStructureInfoOrderNum(parentNodeId);
			int nodeLevel = 0;
			// Children of the root are level 1; any other node is one level below its parent, so a
			// level-2 parent gives level 3.
			if (ROOT_NODE_ID.equals(parentNodeId))
				nodeLevel = 1;
			else {
				Map<String, Object> parentRow = getSysStructureInfo(parentNodeId);
				// A missing parent is reported before anything is written.
				if (parentRow == null) {
					result = "{'status':'error','message':'添加失败，找不到父节点信息'}";
					return result;
				}
				nodeLevel = Integer.parseInt(parentRow.get("NODE_LEVEL").toString()) + 1;
			}
			// No duplicate flag or name check is done here; isNodeFlagExist and isNodeNameExist
			// are separate calls.
			String sql = "insert into SYS_STRUCTURE_INFO(ID, NODE_NAME, NODE_FLAG, "
					+ "NODE_FLAG_LENGTH, PARENT_NODE_ID, NODE_LEVEL, ORDER_NUM) values (";
			sql = sql + "?,"
					+ "?,"
					+ "?,"
					+ "?,"
					+ "?,"
					+ "?,?)";
			ServiceLog.info("[SystemStructureBean.addSysStructureInfo] sql -> " + sql);
			// NODE_FLAG_LENGTH is taken from the given flag itself; a null flag throws inside the
			// try and becomes an error reply.
			new DaoFactory().getTemplate("", this.dsName).update(sql, nodeId, nodeName, nodeFlag,
					nodeFlag.length(), parentNodeId, nodeLevel, orderNum);
			result = "{'status':'success','message':'添加成功'}";
		} catch (Exception ex) {
			ServiceLog.error("[SystemStructureBean.addSysStructureInfo] exception -> " + ex.getMessage());
			result = "{'status':'error','message':'添加失败，" + ex.getMessage() + "'}";
		}

		return result;
	}

	/**
	 * 获取节点批量添加失败时的返回信息
	 *
	 * @param failNodes
	 *            添加失败的节点，名称 -> 标识码
	 * @return 失败信息
	 */
	private String getAddBatchFailNodesMes(Map<String, String> failNodes) {
		String result = "";
		StringBuffer nodesStr = new StringBuffer("");
		boolean isFirst = true;
		// HashMap gives no ordering, so the failed nodes are listed in no particular order.
		for (String name : failNodes.keySet()) {
			if (isFirst) {
				nodesStr.append("[" + name + "," + failNodes.get(name) + "]");
				isFirst = false;
			} else {
				nodesStr.append("、[" + name + "," + failNodes.get(name) + "]");
			}
		}
		// Example: failures {A=01, B=02} give "节点[A,01]、[B,02]添加失败" with status 'failure', which
		// is different from the 'error' status of single adds.
		result = "{'status':'failure','message':'节点" + nodesStr.toString() + "添加失败'}";
		return result;
	}

	/**
	 * 批量添加节点
	 *
	 * @param nodesJSON
	 *            节点JSON数组，每项含name和flag
	 * @param parentNodeId
	 *            父节点ID
	 * @return 执行状态
	 * @throws SQLException
	 */
	public String addBatch(String nodesJSON, String parentNodeId)
			throws SQLException {
		String result = "";
		ServiceLog.info(getClass() + "  批量插入节点->");
		Map<String, String> failNodes = new HashMap<String, String>();
		// The input must parse to a JSON array of objects with string "name" and "flag" members.
		JSONArray jsonArr = (JSONArray) JSONValue.parse(nodesJSON);
		for (int i = 0; i < jsonArr.size(); i++) {
			JSONObject node = (JSONObject) jsonArr.get(i);
			String name = (String) node.get("name");
			String flag = (String) node.get("flag");
			// Each node is inserted on its own, so nodes added before a failure stay added and are
			// not rolled back.
			String ret = addSysStructureInfo(name, flag, parentNodeId);
			// Failure is detected from the reply text prefix, so this check depends on the exact
			// form of addSysStructureInfo's error reply.
			if (ret.startsWith("{'status':'error'")) {
				ServiceLog.info(getClass() + "  插入节点[" + name + "," + flag + "]失败");
				// Failures are keyed by name, so two failing nodes with the same name appear once
				// in the message.
				failNodes.put(name, flag);
			}
		}
		ServiceLog.info(getClass() + "  批量插入节点结束");
		if (failNodes.size() != 0) {
			return getAddBatchFailNodesMes(failNodes);
		}
		result = "{'status':'success','message':'批量添加成功'}";
		return result;
	}

	/**
	 * 判断是否节点存在子节点
	 *
	 * @param nodeId
	 *            节点ID
	 * @return 是否存在子节点
	 */
	public boolean isExistChildNode(String nodeId) {
		String sql = "select count(*) from SYS_STRUCTURE_INFO where PARENT_NODE_ID=?";
		if (new DaoFactory().getTemplate("", this.dsName).queryForObject(sql, Integer.class, nodeId) > 0)
			return true;
		return false;
	}

	/**
	 * 判断节点下是否存在绑定的视频服
	 *
	 * @param nodeId
	 *            节点ID
	 * @return 是否存在视频服
	 */
	public boolean isExistDVR(String nodeId) {
		// The node's full flag is used as a prefix match. Spaces become the single-character LIKE
		// wildcard, and "%" matches any tail, so "4401" matches every SERVERFLAG starting with
		// 4401.
		String nodeFlag = getNodeFullFlagByNodeId(nodeId);
		String sql = "select count(*) from SERVERINFO where SERVERFLAG like ?";
		if (new DaoFactory().getTemplate("", this.dsName).queryForObject(sql, Integer.class,
				nodeFlag.replace(" ", "_") + "%") > 0)
			return true;
		return false;
	}

	/**
	 * 判断节点下是否存在绑定的视频点
	 *
	 * @param nodeId
	 *            节点ID
	 * @return 是否存在视频点
	 */
	public boolean isExistVideos(String nodeId) {
		// The same prefix match is applied to VIDEOPOINTINFO.VIDEOFLAG.
		String nodeFlag = getNodeFullFlagByNodeId(nodeId);
		String sql = "select count(*) from VIDEOPOINTINFO where VIDEOFLAG like ?";
		if (new DaoFactory().getTemplate("", this.dsName).queryForObject(sql, Integer.class,
				nodeFlag.replace(" ", "_") + "%") > 0)
			return true;
		return false;
	}

	/**
	 * 删除系统结构节点信息
	 *
	 * @param nodeId
	 *            节点ID
	 * @return 执行的状态是否成功
	 */
	public String delSysStructureInfo(String nodeId) {
		String result = "";

		// Only this one row is deleted; the method checks for no children and no bound devices
		// itself.
		String sql = "delete from SYS_STRUCTURE_INFO where ID=?";
		ServiceLog.info("[SystemStructureBean.delSysStructureInfo] sql -> " + sql);
		new DaoFactory().getTemplate("", this.dsName).update(sql, nodeId);
		// Success is reported even if no row matched, and a database exception is not caught here.
		result = "{'status':'success','message':'删除成功'}";
		return result;
	}

	/**
	 * 获取某一个节点的一个子节点标识码的标准长度
	 *
	 * @param parentNodeId
	 *            父节点ID
	 * @return 子节点标识码长度，无法确定时为空串
	 */
	public String getSysStructureInfoChildNodeFlagLength(String parentNodeId) {
		String length = "";
		String nodeLevel = "";

		// The root counts as level 0, so its children are at level 1.
		if (ROOT_NODE_ID.equals(parentNodeId))
			nodeLevel = ROOT_NODE_LEVEL;
		else {
			Map<String, Object> row = getSysStructureInfo(parentNodeId);
			if (row == null) {
				return length;
			}
			nodeLevel = row.get("NODE_LEVEL").toString();
		}

		// The level is an integer from parseInt, so concatenating it into the SQL text adds only
		// digits.
		String sql = "select NODE_FLAG from SYS_STRUCTURE_INFO where NODE_LEVEL="
				+ (Integer.parseInt(nodeLevel) + 1);

		ServiceLog.info("[SystemStructureBean.getSysStructureInfoChildNodeFlagLength] sql -> " + sql);
		Map<String, Object> flagRow = queryForRow(sql);
		if (flagRow != null) {
			// The length is measured from the first existing node at the child level, not from the
			// NODE_FLAG_LENGTH column. A level-2 node with flag "01" gives "2", and an empty level
			// gives an empty string.
			length = Integer.valueOf(flagRow.get("NODE_FLAG").toString().length()).toString();
		}
		return length;
	}

	/**
	 * 保存节点的排列顺序
	 *
	 * @param nodeInfo
	 *            节点的JSON字符串，为含nodeId和orderNum的对象数组
	 * @return 执行状态
	 */
	public String saveSysStructureNodeOrderNum(String nodeInfo) {
		String result = "";
		JSONArray jsonArr = (JSONArray) JSONValue.parse(nodeInfo);
		// Each array element updates one row by id. The values are bound exactly as json-simple
		// parsed them, so numbers arrive as Long and quoted values as String.
		for (int i = 0; i < jsonArr.size(); i++) {
			JSONObject object = (JSONObject) jsonArr.get(i);
			String sql = "update SYS_STRUCTURE_INFO set ORDER_NUM=?"
					+ " where ID=?";
			new DaoFactory().getTemplate("", this.dsName).update(sql,
					object.get("orderNum"), object.get("nodeId"));
		}
		// This reply is reached only if every update ran without an exception; there is no catch
		// here.
		result = "{'status':'success','message':'保存成功！'}";
		return result;
	}

	/**
	 * 修改系统结构节点名称
	 *
	 * @param nodeId
	 *            修改的节点ID
	 * @param nodeName
	 *            修改的新名称
	 * @return 执行状态是否成功
	 */
	public String modSysStructureNodeName(String nodeId, String nodeName) {
		String result = "";
		String sql = "update SYS_STRUCTURE_INFO set NODE_NAME=?"
				+ " where ID=?";
		ServiceLog.info("[SystemStructureBean.modSysStructureNodeName] sql -> " + sql);
		// Only the name changes. The flag is untouched, so the full flags of this node and its
		// descendants stay the same.
		new DaoFactory().getTemplate("", this.dsName).update(sql, nodeName, nodeId);
		result = "{'status':'success','message':'修改成功！'}";
		return result;
	}

	/**
	 *  获取指定ID的信息
	 *
	 * @param nodeId
	 *            节点ID
	 * @return 节点信息
	 */
	public Map<String, Object> getSysStructureInfo(String nodeId) {
		// Returns null when no row has this ID.
		String sql = "select * from SYS_STRUCTURE_INFO where ID=?";

		return queryForRow(sql, nodeId);
	}

	/**
	 * 获取父节点的信息
	 *
	 * @param nodeId
	 *            当前节点的ID
	 * @return 父节点的信息 map
	 */
	public HashMap<String, String> getParentSysStructureNodeInfo(String nodeId) {
		HashMap<String, String> nodeInfo = new HashMap<String, String>();
		// The node must exist, and its parent must have its own row; a top-level node's parent is
		// the root id, which is looked up like any other ID.
		Map<String, Object> row = getSysStructureInfo(nodeId);
		String parentId = row.get("PARENT_NODE_ID").toString();
		Map<String, Object> parentRow = getSysStructureInfo(parentId);
		nodeInfo.put("nodeFlag", parentRow.get("NODE_FLAG").toString());
		nodeInfo.put("nodeName", parentRow.get("NODE_NAME").toString());
		nodeInfo.put("nodeId", parentRow.get("ID").toString());
		return nodeInfo;
	}

	/**
	 * 获取系统结构表的已使用的编码长度
	 *
	 * @return 已使用的长度值
	 */
	public int getSysStructureInfoUsedFlagLength() {
		int len = 0;
		String sql = "select distinct NODE_LEVEL,NODE_FLAG_LENGTH  FROM SYS_STRUCTURE_INFO ORDER BY NODE_LEVEL";
		ServiceLog.info("[SystemStructureBean.getSysStructureInfoUsedFlagLength] sql -> " + sql);
		// Sums one length per distinct level and length pair. Lengths 2, 2, 2 and 3 give 9, and an
		// empty table gives 0.
		List<Map<String, Object>> resultList = new DaoFactory().getTemplate("", this.dsName).queryForList(sql);
		for (Map<String, Object> row : resultList) {
			len += Integer.parseInt(row.get("NODE_FLAG_LENGTH").toString());
		}
		return len;
	}

	/**
	 * 获取系统的系统标识码总长度
	 *
	 * @return 系统标识码总长度
	 */
	public int getSysStructureInfoSysFlagLength() {
		int sysFlagLen = 0;
		Map<String, Object> sysRow = getSysFlagSetInfo();
		// Without settings, both the system and device lengths read as 0.
		if (sysRow == null) {
			return sysFlagLen;
		}
		sysFlagLen = Integer.parseInt(sysRow.get("SYS_FLAG_LENGTH").toString());
		return sysFlagLen;
	}

	/**
	 * 获取系统的设备标识码总长度
	 *
	 * @return 系统的设备标识码总长度
	 */
	public int getSysStructureInfoDeviceFlagLength() {
		int deviceLen = 0;
		Map<String, Object> sysRow = getSysFlagSetInfo();
		if (sysRow == null) {
			return deviceLen;
		}
		deviceLen = Integer.parseInt(sysRow.get("DEVICE_FLAG_LENGTH")
				.toString());
		return deviceLen;
	}

	/**
	 * 获取系统未使用的编码长度
	 *
	 * @return 未使用的编码长度值
	 */
	public int getSysStructureInfoDoFlagLength() {
		int len = 0;
		Map<String, Object> sysRow = getSysFlagSetInfo();
		if (sysRow == null) {
			return len;
		}
		int sysLen = Integer.parseInt(sysRow.get("SYS_FLAG_LENGTH").toString());
		int deviceLen = Integer
				.parseInt(sysRow.get("DEVICE_FLAG_LENGTH").toString());
		int usedLen = getSysStructureInfoUsedFlagLength();
		// Example: system length 20, device length 5 and used length 9 leave 6; the result is not
		// clamped and may be negative.
		int doLen = sysLen - deviceLen - usedLen;

		return doLen;
	}

	/**
	 * 根据节点的标识码，生成本级节点下最大的设备流水号码
	 *
	 * @param tableName
	 *            表名称
	 * @param flagColumnName
	 *            标识码的字段名称
	 * @param nodeFlag
	 *            节点标识码
	 * @return 设备的标识码标准
	 * @throws Exception
	 */
	public String createDeviceFlagByNodeFlag(String tableName,
			String flagColumnName, String nodeFlag) throws Exception {
		String deviceFlag = "";
		// Settings must exist and give a non-zero device length before any flag can be built.
		if (!isSysFlagSetInfo()) {
			throw new Exception("系统未设置编码，无法生存设备编码。");
		}

		int deviceLen = getSysStructureInfoDeviceFlagLength();
		if (deviceLen == 0) {
			throw new Exception("设备编码长度为0，无法生存设备编码。");
		}

		String deviceMaxFlag = "";
		// The node flag is trimmed, then zero-filled to the system length minus the device length,
		// so every device flag under this node shares this fixed prefix.
		String fillNodeFlag = getSysStructureNodeDefaultFlag(StringUtil.trim(nodeFlag));
		// Only the prefix pattern is a bound parameter; the table and column names become part of
		// the SQL text.
		String sql = "select max(" + flagColumnName + ") maxFlag from " + tableName
				+ " where "
				+ flagColumnName + " like ?";
		ServiceLog.debug("[SystemStructureBean.createDeviceFlagByNodeFlag] sql -> " + sql);
		String maxFlag = new DaoFactory().getTemplate("", this.dsName).queryForObject(sql, String.class,
				fillNodeFlag + "%");
		if (maxFlag != null) {
			// The serial is the last deviceLen characters of the largest existing flag. With
			// device length 5, "...00007" yields "00007".
			deviceMaxFlag = maxFlag.substring(maxFlag.length() - deviceLen);
		} else {
			deviceMaxFlag = "0";
		}
		// When no flag matches, the serial starts from 0, so the first device gets 1; otherwise
		// the maximum is incremented, turning 7 into 8.
		Long nextDeviceFlag = Long.parseLong(deviceMaxFlag) + 1L;
		// StringUtil.format renders the serial at deviceLen width after the shared prefix.
		deviceFlag = fillNodeFlag
				+ StringUtil.format(nextDeviceFlag.longValue(), deviceLen);
		return deviceFlag;
	}

	/**
	 * 将节点标识码补0至系统标识码长度减去设备标识码长度
	 *
	 * @param nodeFlag
	 *            节点标识码
	 * @return 默认的补0的标识码
	 */
	private String getSysStructureNodeDefaultFlag(String nodeFlag) {
		String defaultFlag = "";
		int sysLen = getSysStructureInfoSysFlagLength();
		int deviceFlagLen = getSysStructureInfoDeviceFlagLength();
		// Example: system length 20, device length 5 and node flag "4401" need 11 zeros, giving a
		// 15-character prefix.
		int fillLen = sysLen - deviceFlagLen - nodeFlag.length();
		String fillStr = StringUtil.copyString(fillLen, "0");
		defaultFlag = nodeFlag + fillStr;
		return defaultFlag;
	}

	/****
	 * 判断是否用户是否存在该节点权限
	 *
	 * @param usercode
	 *            用户编号
	 * @param nodeFlag
	 *            节点标识码
	 * @return 是否存在
	 */
	public boolean isExistNodeFlagPriv(String usercode, String nodeFlag) {
		// A new SystemStructurePriv is built for each call from the user code and this bean's data
		// source.
		SystemStructurePriv ssp = new SystemStructurePriv(usercode, this.dsName);
		return ssp.isExistNodeFlagPriv(nodeFlag);
	}

	/**
	 * 根据所给设备标识码提取该设备所属单位标识码
	 *
	 * @param deviceFlag
	 *            设备标识码
	 * @return 设备所属的节点标识码
	 */
	public static String getNodeFlagByDeviceFlag(String dsName, String deviceFlag) {
		// A temporary bean is created because this method is static and needs the settings of the
		// given data source.
		SystemStructureBean bean = new SystemStructureBean(dsName);

		int sysLen = bean.getSysStructureInfoSysFlagLength();
		int deviceLen = bean.getSysStructureInfoDeviceFlagLength();
		// Only flags of exactly the system length are split; a null or different-length flag gives
		// an empty string.
		if ((deviceFlag == null) || (deviceFlag.length() != sysLen)) {
			return "";
		}
		// The prefix is everything before the device serial. With lengths 20 and 5, it is the
		// first 15 characters.
		return deviceFlag.substring(0, sysLen - deviceLen);
	}

	/**
	 * A standalone check that prints the first 8 characters of a fixed 20-character sample,
	 * "44000000"; no other method here calls it.
	 */
	public static void main(String[] args) {
		String d = "44000000001110000001";
		System.out.println(d.substring(0, 8));
	}
}
