/*
 * Works on the shipped rows of pool videoweb. SystemStructureBean adds, renames, reorders and
 * deletes nodes under node 2 and derives flag lengths and device flags. SystemStructurePriv turns
 * a user's role into SQL subqueries, which run here through a JdbcTemplate.
 * SysStructureModeTreeBuilder, CommonTreeBuilder and TreeDataProvider nest flat rows into trees by
 * code. Tests that change rows put them back in finally, because the other tests expect the
 * shipped data.
 */
package com.talromex.eap.tag.tree.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talromex.eap.jdbc.DaoFactory;
import com.talromex.eap.tag.tree.TreeDataProvider;
import com.talromex.eap.web.RequestContext;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.simple.JSONArray;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

/** Structure nodes, their permissions and trees on the shipped schema (pool "videoweb"). */
public class StructureTest {
	/**
	 * The bean is rebuilt for each test method, since JUnit creates a new instance per test.
	 */
	private static final String DS = "videoweb";
	private final SystemStructureBean bean = new SystemStructureBean(DS);

	/**
	 * Answers "NODE_NAME/ORDER_NUM" for each child in the order the bean lists them, so assertions
	 * check names and order numbers together.
	 */
	private List<String> names(String parentId) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Map<String, Object> row : bean.getSysStructureChildList(parentId)) {
			names.add(row.get("NODE_NAME") + "/" + row.get("ORDER_NUM"));
		}
		return names;
	}

	/**
	 * Runs a produced subquery and answers its VIDEOID column, sorted so comparisons do not depend
	 * on row order.
	 */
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
			// Takes name, flag and parent id, and answers a status text containing success.
			assertTrue(bean.addSysStructureInfo("天河区", "06", "2").contains("success"));
			assertTrue(bean.addBatch("[{\"name\":\"越秀区\",\"flag\":\"04\"},{\"name\":\"海珠区\",\"flag\":\"05\"}]", "2").contains("success"));
			// an entry without its name fails its insert: the batch answers which nodes failed
			assertEquals("{'status':'failure','message':'节点[null,07]添加失败'}", bean.addBatch("[{\"flag\":\"07\"}]", "2"));
			// Children get ORDER_NUM 1, 2, 3 in insertion order, and the failed 07 entry left no
			// row.
			assertEquals(Arrays.asList("天河区/1", "越秀区/2", "海珠区/3"), names("2"));
			// Once children exist the answer is 2, the length of their flags 06, 04 and 05.
			assertEquals("2", bean.getSysStructureInfoChildNodeFlagLength("2"));
			assertTrue(bean.isNodeFlagExist("2", "06"));
			assertFalse(bean.isNodeFlagExist("2", "07"));
			assertFalse(bean.isNodeNameExist("2", "白云区"));

			// The full flag joins the flags along the path: 44 for the level-1 node, 01 for node 2
			// and 06 for the new child give 440106.
			String tianhe = bean.getNodeIdByNodeFullFlag("440106");
			assertEquals("440106", bean.getNodeFullFlagByNodeId(tianhe));
			assertEquals(3, bean.getSysStructureInfo(tianhe).get("NODE_LEVEL"));
			bean.modSysStructureNodeName(tianhe, "天河");
			// The argument is a JSON array of nodeId and orderNum strings; order 9 puts the node
			// after the others' 2 and 3.
			bean.saveSysStructureNodeOrderNum("[{\"nodeId\":\"" + tianhe + "\",\"orderNum\":\"9\"}]");
			assertEquals(Arrays.asList("越秀区/2", "海珠区/3", "天河/9"), names("2"));
		} finally {
			// Deletes every child of node 2, not only the ones added, so rows left by an aborted
			// run go as well.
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
		// For 4402 the serial is 1, the first number when the node has no devices.
		assertEquals("44020000000000000001", bean.createDeviceFlagByNodeFlag("VIDEOPOINTINFO", "VIDEOFLAG", "4402"));
		// The static form drops the device part: 20 flag characters minus the 6 of the device part
		// leave the 14-character node part.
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
		// a node without the user's privilege lists none of its videos
		assertEquals(0, videoIds(guest.getCurNodeVideoPointInfoSubQuery("4401")).size());
		// a node flag with a quote stays a value of the condition
		assertEquals(0, videoIds("select * from VIDEOPOINTINFO where " + operator.getCurNodeDeviceFlagSqlConditon("VIDEOFLAG", "44'")).size());
	}

	@Test
	public void settingsAndTheFirstNodeOnEmptyTables() throws Exception {
		// Both tables are read before they are emptied, so finally can put them back with
		// SimpleJdbcInsert, which builds each insert from the row map's column names.
		JdbcTemplate jdbc = new DaoFactory().getTemplate("", DS);
		List<Map<String, Object>> settings = jdbc.queryForList("select * from SYS_FLAG_SET_INFO");
		List<Map<String, Object>> nodes = jdbc.queryForList("select * from SYS_STRUCTURE_INFO");
		jdbc.update("delete from SYS_FLAG_SET_INFO");
		jdbc.update("delete from SYS_STRUCTURE_INFO");
		try {
			// Without a settings row the standard check answers false and both lengths answer 0,
			// rather than failing.
			assertFalse(bean.isSysGbStandard());
			assertEquals(0, bean.getSysStructureInfoSysFlagLength() + bean.getSysStructureInfoDeviceFlagLength());
			// An empty node table gives 1 as the next id.
			assertEquals("1", bean.getNextSysStructureInfoId());
		} finally {
			for (Map<String, Object> row : settings)
				new SimpleJdbcInsert(jdbc).withTableName("SYS_FLAG_SET_INFO").execute(row);
			for (Map<String, Object> row : nodes)
				new SimpleJdbcInsert(jdbc).withTableName("SYS_STRUCTURE_INFO").execute(row);
		}
	}

	@Test
	public void structureTreeNestsByOrgCodeAndListsANodesVideoPoints() {
		// The builder starts from a root with id 0 and the given name, and nests nodes by
		// ORG_CODE: 4400 at level 1 and 44000100 below it, each level four characters longer.
		JSONArray tree = new SysStructureModeTreeBuilder("", "平台").buildTree(DS);
		assertEquals("[{\"id\":\"0\",\"pid\":\"\",\"text\":\"平台\",\"indexnum\":1,\"complete\":false,\"hasChildren\":true,"
				+ "\"isexpand\":true,\"orgCode\":\"\",\"nodeType\":\"2\",\"children\":[{\"id\":\"1\",\"pid\":\"0\",\"text\":\"广东省\","
				+ "\"indexnum\":1,\"complete\":false,\"hasChildren\":true,\"isexpand\":false,\"orgCode\":\"4400\",\"nodeFlag\":\"44\","
				+ "\"nodeType\":\"2\",\"parentNodeType\":\"2\",\"children\":[{\"id\":\"2\",\"pid\":\"1\",\"text\":\"广州市\",\"indexnum\":2,"
				+ "\"complete\":false,\"hasChildren\":true,\"isexpand\":false,\"orgCode\":\"44000100\",\"nodeFlag\":\"01\","
				+ "\"nodeType\":\"2\",\"parentNodeType\":\"2\"}]}]}]", tree.toJSONString());

		// Lists the video points of node 2 as nodes whose flag is the device flag; an unknown id
		// answers an empty array.
		JSONArray points = new SysStructureModeTreeBuilder().getChildNodeById(DS, "2");
		assertEquals(2, points.size());
		SysStructureModeTreeNode first = (SysStructureModeTreeNode) points.get(0);
		assertEquals("v1 天河路口 44010000000000000001 1", first.getId() + " " + first.getText() + " " + first.getNodeFlag() + " " + first.getNodeType());
		assertEquals(0, new SysStructureModeTreeBuilder().getChildNodeById(DS, "99").size());

		// a code shorter than a level hangs under the root, a code whose parent is missing is left out
		JdbcTemplate jdbc = new DaoFactory().getTemplate("", DS);
		// Both rows share flag, level and parent, so only ORG_CODE decides where they hang.
		String insert = "insert into SYS_STRUCTURE_INFO(ID, NODE_NAME, NODE_FLAG, NODE_FLAG_LENGTH, PARENT_NODE_ID, NODE_LEVEL, ORDER_NUM, ORG_CODE) values (?, ?, '45', 2, 0, 1, 9, ?)";
		jdbc.update(insert, 9001, "短", "45");
		jdbc.update(insert, 9002, "孤", "46000100");
		try {
			tree = new SysStructureModeTreeBuilder("", "平台").buildTree(DS);
			assertTrue(tree.toJSONString().contains("\"text\":\"短\""));
			assertFalse(tree.toJSONString().contains("孤"));
		} finally {
			jdbc.update("delete from SYS_STRUCTURE_INFO where ID in (9001, 9002)");
		}
	}

	/**
	 * Builds a CommonTreeBuilder on two dynamic proxies: the request answers getSession with the
	 * fake session and any other call from params, and the session answers only the attribute
	 * eap.tree.sql.areaTree, with the given SQL.
	 */
	private static String commonTree(final String sql) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("treeId", "areaTree");
		// A level width of 2 means each tree level adds two characters to NODE_ID, as 01 then
		// 0101.
		params.put("levelWidth", "2");
		params.put("rootName", "防区");
		// the tree tag keeps its SQL in the session, under the tree's id
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(StructureTest.class.getClassLoader(),
				new Class[] { HttpSession.class }, (proxy, method, args) -> "eap.tree.sql.areaTree".equals(args[0]) ? sql : null);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(StructureTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> "getSession".equals(method.getName()) ? session : params.get(args[0]));
		return new CommonTreeBuilder(request).buildTree(DS).toJSONString();
	}

	@Test
	public void commonTreeNestsCodesByTheLevelWidth() {
		// Rows 01, 0101 and 02 nest as 0101 under 01, with 02 beside 01 under the root named by
		// rootName.
		assertEquals("[{\"id\":\"\",\"text\":\"防区\",\"children\":[{\"id\":\"01\",\"text\":\"东区\",\"children\":"
				+ "[{\"id\":\"0101\",\"text\":\"东区一号\"}]},{\"id\":\"02\",\"text\":\"西区\"}]}]",
				commonTree("select DEFENSE_CODE NODE_ID, DEFENSE_NAME NODE_NAME from DEFENSE_AREA order by DEFENSE_CODE"));
		// a code whose parent is missing is left out, a code shorter than a level hangs under the root
		assertEquals("[{\"id\":\"\",\"text\":\"防区\",\"children\":[{\"id\":\"01\",\"text\":\"东区\"},{\"id\":\"3\",\"text\":\"北区\"}]}]",
				commonTree("select '01' NODE_ID, '东区' NODE_NAME union all select '010101', '东区一号' union all select '3', '北区'"));
	}

	@Test
	public void providerTreeHangsAChildAfterAGrandchild() {
		// The anonymous provider only names the id and text columns and the SQL, and prepare does
		// nothing.
		TreeDataProvider provider = new TreeDataProvider() {
			protected void prepare(RequestContext context) {
			}

			protected String setNodeIdFieldName() {
				return "ID";
			}

			protected String setNodeTextFieldName() {
				return "NAME";
			}

			protected String buildQuerySQL() {
				return "select '01' ID, 'a' NAME union all select '010101', 'b' union all select '0102', 'c'";
			}
		};
		provider.setDataSource(DS);
		List<Map<String, Object>> roots = provider.getData(new RequestContext(null), false);
		assertEquals(1, roots.size());
		// 0102 is 01's first child even though it comes after 010101 in the rows, and 010101,
		// lacking 0101, forms no node of its own.
		assertEquals("0102", ((List<Map<String, Object>>) roots.get(0).get("ChildNodes")).get(0).get("id"));
	}
}
