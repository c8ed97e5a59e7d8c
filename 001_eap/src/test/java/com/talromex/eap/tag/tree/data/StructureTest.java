package com.talromex.eap.tag.tree.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talromex.eap.jdbc.DaoFactory;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.junit.Test;

/** Structure nodes, their permissions and trees on the shipped schema (pool "videoweb"). */
public class StructureTest {
	private static final String DS = "videoweb";
	private final SystemStructureBean bean = new SystemStructureBean(DS);

	private List<String> names(String parentId) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Map<String, Object> row : bean.getSysStructureChildList(parentId)) {
			names.add(row.get("NODE_NAME") + "/" + row.get("ORDER_NUM"));
		}
		return names;
	}

	private static List<Object> videoIds(String sql) {
		List<Object> ids = new ArrayList<Object>();
		for (Map<String, Object> row : new DaoFactory().getTemplate("", DS).queryForList(sql + " order by VIDEOID")) {
			ids.add(row.get("VIDEOID"));
		}
		return ids;
	}

	@Test
	public void nodesAreAddedRenamedReorderedAndDeleted() throws Exception {
		// 广州市 (id 2, level 2) has no children yet: no flag length, and the first child is number 1
		assertEquals("", bean.getSysStructureInfoChildNodeFlagLength("2"));
		try {
			assertTrue(bean.addSysStructureInfo("天河区", "06", "2").contains("success"));
			assertTrue(bean.addBatch("[{\"name\":\"越秀区\",\"flag\":\"04\"},{\"name\":\"海珠区\",\"flag\":\"05\"}]", "2").contains("success"));
			assertEquals(Arrays.asList("天河区/1", "越秀区/2", "海珠区/3"), names("2"));
			assertEquals("2", bean.getSysStructureInfoChildNodeFlagLength("2"));
			assertTrue(bean.isNodeFlagExist("2", "06"));
			assertFalse(bean.isNodeFlagExist("2", "07"));
			assertFalse(bean.isNodeNameExist("2", "白云区"));

			String tianhe = bean.getNodeIdByNodeFullFlag("440106");
			assertEquals("440106", bean.getNodeFullFlagByNodeId(tianhe));
			assertEquals(3, bean.getSysStructureInfo(tianhe).get("NODE_LEVEL"));
			bean.modSysStructureNodeName(tianhe, "天河");
			bean.saveSysStructureNodeOrderNum("[{\"nodeId\":\"" + tianhe + "\",\"orderNum\":\"9\"}]");
			assertEquals(Arrays.asList("越秀区/2", "海珠区/3", "天河/9"), names("2"));
		} finally {
			for (Map<String, Object> row : bean.getSysStructureChildList("2")) {
				bean.delSysStructureInfo(row.get("ID").toString());
			}
		}
		assertEquals(0, names("2").size());
	}

	@Test
	public void flagLengthsAndDeviceFlags() throws Exception {
		assertEquals(20, bean.getSysStructureInfoSysFlagLength());
		assertEquals(6, bean.getSysStructureInfoDeviceFlagLength());
		assertEquals(4, bean.getSysStructureInfoUsedFlagLength());
		assertEquals(10, bean.getSysStructureInfoDoFlagLength());
		assertEquals(Arrays.asList("44"), bean.getParentNodeFlagByNodeFullFlag("4401"));
		// the next serial after the node's devices, padded to the node part of the flag
		assertEquals("44010000000000000003", bean.createDeviceFlagByNodeFlag("VIDEOPOINTINFO", "VIDEOFLAG", "4401"));
		assertEquals("44020000000000000001", bean.createDeviceFlagByNodeFlag("VIDEOPOINTINFO", "VIDEOFLAG", "4402"));
		assertEquals("44010000000000", SystemStructureBean.getNodeFlagByDeviceFlag(DS, "44010000000000000001"));
		assertTrue(bean.isExistVideos("2"));
		assertFalse(bean.isExistDVR("2"));
	}

	@Test
	public void aUsersStructureAndVideoPointConditions() throws Exception {
		// operator's role holds flag 44 and filters out v2; guest has no role; admin sees all
		SystemStructurePriv operator = new SystemStructurePriv("operator", DS);
		assertTrue(operator.isExistNodeFlagPriv("4401"));
		assertFalse(operator.isExistNodeFlagPriv("45"));
		assertEquals(Arrays.asList("v1"), videoIds(operator.getAllPrivVideoPointInfoSubQuery()));
		assertEquals(Arrays.asList("v1"), videoIds(operator.getCurNodeAllVideoPointInfoSubQuery("4401")));
		assertEquals(1, operator.getUserPrivByNodeId("1", "44").size());

		SystemStructurePriv guest = new SystemStructurePriv("guest", DS);
		assertFalse(guest.isExistNodeFlagPriv("4401"));
		assertEquals(0, videoIds(guest.getAllPrivVideoPointInfoSubQuery()).size());

		assertEquals(Arrays.asList("v1", "v2"), videoIds(new SystemStructurePriv("admin", DS).getCurNodeVideoPointInfoSubQuery("4401")));
	}

	@Test
	public void structureTreeNestsByOrgCodeAndListsANodesVideoPoints() {
		JSONArray tree = new SysStructureModeTreeBuilder("", "平台").buildTree(DS);
		assertEquals("[{\"id\":\"0\",\"pid\":\"\",\"text\":\"平台\",\"indexnum\":1,\"complete\":false,\"hasChildren\":true,"
				+ "\"isexpand\":true,\"orgCode\":\"\",\"nodeType\":\"2\",\"children\":[{\"id\":\"1\",\"pid\":\"0\",\"text\":\"广东省\","
				+ "\"indexnum\":1,\"complete\":false,\"hasChildren\":true,\"isexpand\":false,\"orgCode\":\"4400\",\"nodeFlag\":\"44\","
				+ "\"nodeType\":\"2\",\"parentNodeType\":\"2\",\"children\":[{\"id\":\"2\",\"pid\":\"1\",\"text\":\"广州市\",\"indexnum\":2,"
				+ "\"complete\":false,\"hasChildren\":true,\"isexpand\":false,\"orgCode\":\"44000100\",\"nodeFlag\":\"01\","
				+ "\"nodeType\":\"2\",\"parentNodeType\":\"2\"}]}]}]", tree.toJSONString());

		JSONArray points = new SysStructureModeTreeBuilder().getChildNodeById(DS, "2");
		assertEquals(2, points.size());
		SysStructureModeTreeNode first = (SysStructureModeTreeNode) points.get(0);
		assertEquals("v1 天河路口 44010000000000000001 1", first.getId() + " " + first.getText() + " " + first.getNodeFlag() + " " + first.getNodeType());
		assertEquals(0, new SysStructureModeTreeBuilder().getChildNodeById(DS, "99").size());
	}

	@Test
	public void commonTreeNestsCodesByTheLevelWidth() {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("sql", "select DEFENSE_CODE NODE_ID, DEFENSE_NAME NODE_NAME from DEFENSE_AREA order by DEFENSE_CODE");
		params.put("levelWidth", "2");
		params.put("rootName", "防区");
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> params.get(args[0]));
		assertEquals("[{\"id\":\"\",\"text\":\"防区\",\"children\":[{\"id\":\"01\",\"text\":\"东区\",\"children\":"
				+ "[{\"id\":\"0101\",\"text\":\"东区一号\"}]},{\"id\":\"02\",\"text\":\"西区\"}]}]",
				new CommonTreeBuilder(request).buildTree(DS).toJSONString());
	}
}
