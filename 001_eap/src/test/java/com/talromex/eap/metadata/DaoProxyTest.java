/*
 * Loads the web app's schema.xml as module portal, then uses the Dao that EAP.schema gives for the
 * notes module. Calls such as insert, update, delete, setDeleted and addSQL only queue statements,
 * commit runs the queue as one transaction, and log adds an OPERATELOG row to it. A dynamic proxy
 * stands in for HttpServletRequest so that audit rows carry a user, address and URI. The user name
 * is unique per run, which lets auditRows read only this run's rows.
 */
package com.talromex.eap.metadata;

import static com.talromex.eap.jdbc.DaoFactoryTest.note;
import static com.talromex.eap.jdbc.DaoFactoryTest.notes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talromex.eap.EAP;
import com.talromex.eap.web.RequestContext;
import com.talromex.eap.web.SessionContext;

import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.dao.InvalidDataAccessApiUsageException;

/** EAP.schema with the web app's META-INF/schema.xml: DaoProxy queues, logs and commits. */
public class DaoProxyTest {
	/**
	 * The nanoTime suffix keeps each run's audit rows separate from earlier ones.
	 */
	private static final String USER = "t6-" + System.nanoTime();

	@BeforeClass
	public static void schemaAndRequest() throws Exception {
		new SchemaLoader().load("portal", "", new FileInputStream("../002_tag/src/main/webapp/META-INF/schema.xml"));
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(DaoProxyTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getRemoteUser": return USER;
					case "getContextPath": return "/notes";
					case "getRemoteAddr": return "10.0.0.6";
					case "getRequestURI": return "/notes/rest/v6/note/save";
					case "getParameterNames": return Collections.emptyEnumeration();
					default: return null;
					}
				});
		// Installed before any Dao call, so the audit rows carry USER and 10.0.0.6.
		SessionContext.setContext(new RequestContext(request));
		EAP.jdbc.getTemplate("notes").update("delete from SYS_NOTE where KIND = 'T6-DAO'");
	}

	/**
	 * Reads pairs as key, value, key, value, so it expects an even number of arguments.
	 */
	private static Map<String, Object> row(Object... pairs) {
		Map<String, Object> row = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			row.put((String) pairs[i], pairs[i + 1]);
		}
		return row;
	}

	private static List<Map<String, Object>> auditRows() {
		return EAP.jdbc.getTemplate().queryForList(
				"select OPERATYPE, OPERARESULT, OPERACONTENT, IP, OPERAMODE from OPERATELOG where USERNAME = ? order by ID", USER);
	}

	@Test
	public void queuedChangesCommitAsOneTransactionWithTheirAuditRow() throws Exception {
		// The schema gives OPERATELOG keys the SP generator.
		assertEquals("SP", EAP.schema.get("OPERATELOG").getPrimaryKey().getPkGenerator());
		Dao dao = EAP.schema.getDao("notes");
		// NO_COLUMN is not a SYS_NOTE column, yet the commit below succeeds. NOTE_ID is absent and
		// gets generated.
		Map<String, Object> a = row("TITLE", "a", "KIND", "T6-DAO", "CREATE_TIME", new java.util.Date(), "NO_COLUMN", "x");
		dao.insert("SYS_NOTE", a).insert("SYS_NOTE", row("NOTE_ID", "t6-b", "TITLE", "b", "KIND", "T6-DAO"));
		dao.log(OperaLogType.MAINTAIN_OPERA);
		// Two inserts and one log row make three results.
		assertEquals(3, dao.commit().length);
		String id = (String) a.get("NOTE_ID");
		// The generated key was written back into map a and has 32 characters.
		assertEquals(32, id.length());
		assertEquals("a", dao.findById("SYS_NOTE", id, "TITLE").get("TITLE"));
		// An unknown id gives an empty map, not null.
		assertEquals(Collections.emptyMap(), dao.findById("SYS_NOTE", "none", "TITLE"));

		// setDeleted with an id sets STATUS 9 on that row and keeps the row.
		dao.update("SYS_NOTE", row("NOTE_ID", id, "TITLE", "a2", "STATUS", 1)).setDeleted("SYS_NOTE", "t6-b", "STATUS", 9).commit();
		assertEquals("a2", dao.findById("SYS_NOTE", id, "TITLE").get("TITLE"));
		assertEquals(9, dao.findById("SYS_NOTE", "t6-b", "STATUS").get("STATUS"));
		// Trace: a has STATUS 1 and becomes 8, while t6-b has 9 and is untouched. t6-b gets title
		// b2. Because s is given, the named update keeps its optional part and sets TITLE c only
		// on a, where STATUS is 8.
		dao.setDeleted("SYS_NOTE", row("KIND", "T6-DAO", "STATUS", 1), "STATUS", 8).addSQL("update SYS_NOTE set TITLE = ? where NOTE_ID = ?", "b2", "t6-b")
				.addNamedSQL("update SYS_NOTE set TITLE = :t where KIND = :k #{and STATUS = :s}", row("t", "c", "k", "T6-DAO", "s", 8)).commit();
		assertEquals("c", dao.findById("SYS_NOTE", id, "TITLE").get("TITLE"));
		assertEquals("b2", dao.findById("SYS_NOTE", "t6-b", "TITLE").get("TITLE"));

		String c = note("T6-DAO", "c"), d = note("T6-DAO", "d");
		dao.delete("SYS_NOTE", id).delete("SYS_NOTE", new Object[] { c, d }).delete("SYS_NOTE", row("NOTE_ID", "t6-b", "KIND", "T6-DAO"))
				.addNamedSQL("delete from SYS_NOTE where KIND = :k", row("k", "T6-DAO"), "SYS_NOTE", DaoOperation.delete).log(OperaLogType.SYSTEM_OPERA);
		// Five results: the id delete, the two-id array as a single entry, the map delete, the
		// named delete and the log row.
		assertEquals(5, dao.commit().length);
		// The named delete also removes notes c and d, so no T6-DAO notes remain.
		assertEquals(0, notes("T6-DAO"));

		List<Map<String, Object>> audit = auditRows();
		// Only the first and third commits called log, so there are two audit rows.
		assertEquals(2, audit.size());
		assertEquals("增加", audit.get(0).get("OPERATYPE"));
		// The content describes note t6-b, listing the columns it set under their schema labels.
		assertEquals("便签, 编号 : t6-b | 标题 : b | 类别 : T6-DAO | ", audit.get(0).get("OPERACONTENT"));
		assertEquals("10.0.0.6", audit.get(0).get("IP"));
		// OPERAMODE stores the log type that was passed to log.
		assertEquals(OperaLogType.MAINTAIN_OPERA, audit.get(0).get("OPERAMODE"));
		assertEquals("删除", audit.get(1).get("OPERATYPE"));
		assertEquals("成功", audit.get(1).get("OPERARESULT"));
	}

	@Test
	public void aFailingCommitRollsBackTheQueueAndLogsTheFailure() throws Exception {
		Dao dao = EAP.schema.getDao("notes");
		String a = note("T6-DAO-F", "a");
		// Deletes a, inserts it again, then inserts it a third time, and the third insert breaks
		// the key.
		dao.delete("SYS_NOTE", a).insert("SYS_NOTE", row("NOTE_ID", a, "TITLE", "a", "KIND", "T6-DAO-F"))
				.insert("SYS_NOTE", row("NOTE_ID", a, "KIND", "T6-DAO-F")).log(OperaLogType.MAINTAIN_OPERA);
		try {
			dao.commit();
			fail();
		} catch (SQLException e) {
			// The delete was rolled back as well, so note a is still there.
			assertEquals(1, notes("T6-DAO-F"));
		}
		// The audit row with a failure result is kept despite the rollback.
		assertTrue(auditRows().stream().anyMatch(r -> "失败".equals(r.get("OPERARESULT"))));
		// the failed queue is gone: the next commit runs only its own statements
		assertArrayEquals(new int[] { 1 }, dao.delete("SYS_NOTE", a).commit());
	}

	@Test
	public void aConditionWithNoColumnIsRefused() {
		Dao dao = EAP.schema.getDao("notes");
		try {
			// A condition map with no SYS_NOTE column is refused as soon as delete is called,
			// before any commit.
			dao.delete("SYS_NOTE", row("NO_COLUMN", "x"));
			fail();
		} catch (InvalidDataAccessApiUsageException e) {
		}
		try {
			dao.setDeleted("SYS_NOTE", row("NO_COLUMN", "x"), "STATUS", 9);
			fail();
		} catch (InvalidDataAccessApiUsageException e) {
		}
	}
}
