/*
 * Runs against the shipped database rows through the EAP facade. It covers user lookups and
 * password checks, the department tree, the where-clause fragments Permission builds for node and
 * menu privileges, and Platform's node paths and client-code generator. The privilege test inserts
 * a role row for a test user and removes it in finally, so the other assertions and later runs see
 * the shipped rows.
 */
package com.talromex.eap.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talromex.eap.EAP;
import com.talromex.eap.smp.Permission;
import com.talromex.eap.smp.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/** EAP.user, EAP.dept and smp over the shipped rows (admin/changeme, departments 4401, 440101, 440102). */
public class UsersDepartmentsTest {

	@Test
	public void usersCheckPasswordsAndAnswerTheirData() {
		// validatePassword accepts the code with an @portal suffix, while getPassword, get and
		// contains below take the bare code.
		assertTrue(EAP.user.validatePassword("admin@portal", "changeme"));
		assertFalse(EAP.user.validatePassword("admin", "wrong"));
		assertEquals("4c0154695d0c8432966f3f9a1e9d50ce", EAP.user.getPassword("admin"));
		UserModel admin = EAP.user.get("admin");
		assertEquals("系统管理员", admin.getName());
		assertEquals("总部", admin.getDepartment().getName());
		assertTrue(EAP.user.contains("admin"));
		assertFalse(EAP.user.contains("t6-nobody"));
		// getUserCtrlValue answers Integer.MAX_VALUE for an unknown user instead of throwing,
		// unlike get below.
		assertEquals(1, EAP.user.getUserCtrlValue("admin"));
		assertEquals(Integer.MAX_VALUE, EAP.user.getUserCtrlValue("t6-nobody"));
		try {
			EAP.user.get("t6-nobody");
			fail();
		} catch (RuntimeException e) {
			assertEquals("用户（t6-nobody）不存在", e.getMessage());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void departmentsAnswerTheTreeAndLookups() {
		Map<String, Object> root = EAP.dept.findAll();
		assertEquals("4401", root.get("DEPT_CODE"));
		assertEquals(2, ((List<Map<String, Object>>) root.get("children")).size());
		root = EAP.dept.findByPosition("4401", 1);
		assertEquals("总部", root.get("DEPT_NAME"));
		List<Map<String, Object>> children = (List<Map<String, Object>>) root.get("children");
		assertEquals("一部", children.get(0).get("DEPT_NAME"));
		assertEquals("二部", children.get(1).get("DEPT_NAME"));
		assertEquals("440102", EAP.dept.findByCode("440102").getCivilCode());
	}

	@Test
	public void smpFiltersAndPathsRunOnTheDatabase() throws Exception {
		// Each Permission method answers a condition over the named column, so it is appended to
		// this select and run as real SQL.
		String nodes = "select NODE_NAME from SYS_STRUCTURE_INFO t where ";
		assertEquals(2, EAP.jdbc.getTemplate().queryForList(nodes + Permission.getCurNodePrivSql("admin", "", "t.NODE_FLAG")).size());
		// Deleting first removes a row left by an aborted run, so the insert below does not meet a
		// duplicate.
		EAP.jdbc.getTemplate().update("delete from USER_ZZJG_ROLE_REL where USERCODE = 't6-user'");
		EAP.jdbc.getTemplate().update("insert into USER_ZZJG_ROLE_REL(USERCODE, ROLEID) values ('t6-user', 1)");
		try {
			// role 1 holds the node flag 44
			assertEquals("广东省", EAP.jdbc.getTemplate().queryForMap(nodes + Permission.getCurNodePrivSql("t6-user", "4", "t.NODE_FLAG")).get("NODE_NAME"));
			// With 45 as the second argument, no node under the role's flag 44 matches.
			assertEquals(0, EAP.jdbc.getTemplate().queryForList(nodes + Permission.getCurNodePrivSql("t6-user", "45", "t.NODE_FLAG")).size());
		} finally {
			EAP.jdbc.getTemplate().update("delete from USER_ZZJG_ROLE_REL where USERCODE = 't6-user'");
		}
		// Once the role row is deleted the user holds no node, so the all-privilege fragment for
		// 44 matches nothing.
		assertEquals(0, EAP.jdbc.getTemplate().queryForList(nodes + Permission.getCurNodeAllPrivSql("t6-user", "44", "t.NODE_FLAG")).size());
		// role 1 of 4401 is shared with the departments below it
		List<Map<String, Object>> users = Permission.getMenuPrivUsers("440101", "sysManage", "portal");
		assertEquals("admin", users.get(0).get("USER_CODE"));
		assertEquals(0, Permission.getMenuPrivUsers("440101", "t6-menu", "portal").size());

		assertEquals("44010000002000000001", Platform.getServerFlag());
		assertEquals("广东省 > 广州市 ", Platform.getNodePathName("4401", "SYS_STRUCTURE_INFO"));
		assertEquals("广东省 > 广州市 ", Platform.getNodePathNameByGbNodeFlag("4401", "SYS_STRUCTURE_INFO"));
		assertEquals("", Platform.getLocalClientPwd());
	}

	@Test
	public void threadsGetDistinctClientCodes() throws Exception {
		// Sets the prefix and the range the generator draws codes from; four threads then take
		// 2000 codes each.
		Platform.setLocalClientCode("T", "000000", "999999");
		ExecutorService pool = Executors.newFixedThreadPool(4);
		Callable<List<String>> take = () -> {
			List<String> codes = new ArrayList<String>();
			for (int i = 0; i < 2000; i++)
				codes.add(Platform.getLocalClientCode());
			return codes;
		};
		Set<String> codes = new HashSet<String>();
		for (Future<List<String>> f : pool.invokeAll(Collections.nCopies(4, take)))
			codes.addAll(f.get());
		pool.shutdown();
		// 8000 distinct codes from 4 × 2000 calls means no two calls, in any thread, got the same
		// code.
		assertEquals(8000, codes.size());
	}
}
