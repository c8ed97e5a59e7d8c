/*
 * Checks EAP.jdbc templates, the SQL dialects, EAP.keyTool and SequenceGenerator against the
 * configured pools. note and notes work on SYS_NOTE through the notes module. Each test uses its
 * own KIND value and deletes that kind first, so counts stay exact across runs. Failure cases
 * unwind the exception chain to its root message. The dialect tests either run SQL built by the
 * portal pool's MySQL dialect on the server, or compare the text that other dialects produce.
 */
package com.talromex.eap.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talromex.eap.EAP;
import com.talromex.eap.jdbc.dialect.Dialect;
import com.talromex.eap.jdbc.dialect.DialectFactory;
import com.talromex.eap.jdbc.dialect.impl.DB2Dialect;
import com.talromex.eap.jdbc.dialect.impl.DMDialect;
import com.talromex.eap.jdbc.dialect.impl.MySQLDialect;
import com.talromex.eap.jdbc.dialect.impl.OracleDialect;
import com.talromex.eap.jdbc.dialect.impl.SybaseDialect;
import com.talromex.eap.metadata.SchemaDefinedException;
import com.talromex.eap.metadata.Table;
import com.talromex.eap.web.SequenceGenerator;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.dom4j.DocumentHelper;
import org.junit.Test;

/** EAP.jdbc and EAP.keyTool against the pools of openEAPConfig.xml (debug mode: DBConfig.xml). */
public class DaoFactoryTest {

	/** Adds a SYS_NOTE row of the given kind; answers its id. */
	public static String note(String kind, String title) {
		// The id comes from the key tool's UUID, which is 32 characters long.
		String id = EAP.keyTool.getUUID();
		EAP.jdbc.getTemplate("notes").update("insert into SYS_NOTE(NOTE_ID, TITLE, KIND) values (?, ?, ?)", id, title, kind);
		return id;
	}

	public static int notes(String kind) {
		// The template is cast to SimpleJdbcTemplate for queryForInt, so the notes module must
		// hand out that type.
		return ((SimpleJdbcTemplate) EAP.jdbc.getTemplate("notes")).queryForInt("select count(*) from SYS_NOTE where KIND = ?", kind);
	}

	@Test
	public void templatesOfAModuleAndPoolReachTheDatabase() {
		String sql = "select DEPT_NAME from SYS_DEPT where DEPT_CODE = ?";
		// With no module, the default template reaches the same row, 440101 一部.
		assertEquals("一部", EAP.jdbc.getTemplate().queryForMap(sql, "440101").get("DEPT_NAME"));
		assertEquals("一部", EAP.jdbc.getTemplate("portal").queryForMap(sql, "440101").get("DEPT_NAME"));
		assertEquals("一部", EAP.jdbc.getTemplate("portal", "videoweb").queryForMap(sql, "440101").get("DEPT_NAME"));
		// userconf's simple template reads the same SYS_DEPT, where one row has code 4401.
		assertEquals(1, EAP.jdbc.getSimpleTemplate("userconf").queryForList(sql, "4401").size());
		assertTrue(EAP.jdbc.ifUseMySql("portal"));
		assertTrue(EAP.jdbc.ifUseMySql("portal", "videoweb"));
		// no module and no pool name: the default pool
		assertTrue(EAP.jdbc.ifUseMySql("", null));
		// The portal pool is MySQL, so each other vendor check is false.
		assertFalse(EAP.jdbc.ifUseOracle("portal") || EAP.jdbc.ifUseSqlServer("portal")
				|| EAP.jdbc.ifUsePostgreSql("portal", null));
	}

	@Test
	public void simpleTemplateCalls() {
		SimpleJdbcTemplate jdbc = (SimpleJdbcTemplate) EAP.jdbc.getTemplate("notes");
		jdbc.update("delete from SYS_NOTE where KIND = 'T6-SIMPLE'");
		// Three fresh notes of this test's kind.
		String a = note("T6-SIMPLE", "a"), b = note("T6-SIMPLE", "b"), c = note("T6-SIMPLE", "c");

		// One parameter array runs the statement once per element, and each run updates one row.
		assertArrayEquals(new int[] { 1, 1 }, jdbc.batchUpdate("update SYS_NOTE set STATUS = 1 where NOTE_ID = ?", new Object[] { a, b }));
		assertEquals(2, jdbc.queryForInt("select count(*) from SYS_NOTE where KIND = ? and STATUS = ?", "T6-SIMPLE", 1));
		assertEquals("c", jdbc.getSingleMapRow("select TITLE from SYS_NOTE where NOTE_ID = ?", c).get("TITLE"));
		// A missing row gives null rather than an exception.
		assertNull(jdbc.getSingleMapRow("select TITLE from SYS_NOTE where NOTE_ID = ?", "none"));
		assertTrue(jdbc.isQueryExist("select 1 from SYS_NOTE where NOTE_ID = ?", a));
		assertFalse(jdbc.isQueryExist("select 1 from SYS_NOTE where NOTE_ID = ?", "none"));
		// one String is a comma-separated list of keys, several arguments are the keys
		assertEquals(2, jdbc.batchDelete("delete from SYS_NOTE where NOTE_ID in ?", a + "," + b));
		// Of the keys c and none only c exists, so one row is deleted.
		assertEquals(1, jdbc.batchDelete("delete from SYS_NOTE where NOTE_ID in ?", c, "none"));
		assertEquals(0, notes("T6-SIMPLE"));
		// VENDOR_INFO holds ids 1 and 2
		assertEquals(3, jdbc.getNextPKID("VENDOR_INFO"));
	}

	@Test
	public void namedParameterTemplate() {
		// Named placeholders such as :kind are filled from the map by key. Keys a statement
		// doesn't use are ignored, since params keeps growing below.
		NamedParameterJdbcTemplate jdbc = EAP.jdbc.getNamedParameterTemplate("notes");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("kind", "T6-NAMED");
		jdbc.update("delete from SYS_NOTE where KIND = :kind", params);
		// The new note's id goes into the map under id.
		params.put("id", note("T6-NAMED", "x"));
		params.put("title", "y");
		assertEquals(1, jdbc.update("update SYS_NOTE set TITLE = :title where NOTE_ID = :id and KIND = :kind", params));
		assertEquals("y", jdbc.queryForMap("select TITLE from SYS_NOTE where NOTE_ID = :id", params).get("TITLE"));
		assertEquals(1, jdbc.queryForList("select TITLE from SYS_NOTE where KIND = :kind", params).size());
		// The same count through the template for the explicitly named videoweb pool.
		assertEquals(1, EAP.jdbc.getNamedParameterTemplate("notes", "videoweb")
				.queryForInt("select count(*) from SYS_NOTE where KIND = :kind", params));
	}

	@Test
	public void keyToolDrawsKeysThroughTheProcedure() throws Exception {
		int first = EAP.keyTool.getInteger("T6_SEQ");
		// The second argument reserves a block. The call with 5 answers first + 1, and the next
		// call starts at first + 6. 3 then reserves first + 7 to first + 9, so the plain call
		// after it gets first + 10.
		assertEquals(first + 1, EAP.keyTool.getInteger("T6_SEQ", 5));
		assertEquals(first + 6, EAP.keyTool.getInteger("T6_SEQ", "portal"));
		assertEquals(first + 7, EAP.keyTool.getInteger("T6_SEQ", 3, "portal"));
		assertEquals(first + 10, EAP.keyTool.getInteger("T6_SEQ"));

		assertEquals(32, EAP.keyTool.getUUID().length());
		// getIDGenerator answers a larger value on the second call.
		assertTrue(EAP.keyTool.getIDGenerator() < EAP.keyTool.getIDGenerator());
		Table uuid = new Table(DocumentHelper.parseText("<T><ID primaryKey='true' pkGenerator='UUID'/></T>").getRootElement());
		assertEquals(32, ((String) EAP.keyTool.getKey(uuid)).length());
		// pkGenerator SP draws from the sequence named after the table, T6_SEQ, so it continues at
		// first + 11.
		Table sp = new Table(DocumentHelper.parseText("<T6_SEQ><ID primaryKey='true' pkGenerator='SP'/></T6_SEQ>").getRootElement());
		assertEquals(first + 11, EAP.keyTool.getKey(sp));
		try {
			// A primary key with no pkGenerator is refused with a SchemaDefinedException.
			EAP.keyTool.getKey(new Table(DocumentHelper.parseText("<T6_NONE><ID primaryKey='true'/></T6_NONE>").getRootElement()));
			fail();
		} catch (SchemaDefinedException e) {
			assertEquals("表 T6_NONE 主键生成器未定义，请检查 Schema.xml 设置", e.getMessage());
		}
	}

	@Test
	public void aModuleOrPoolNotConfiguredFailsWithTheCodesMessage() {
		// An empty pool name falls back to videoweb, which is why videoweb appears in the message.
		assertFailsWith("JNDI 数据源未定义异常：应用 nosuchmodule 数据源 videoweb", "nosuchmodule", "");
		assertFailsWith("JNDI 数据源未定义异常：应用 portal 数据源 nosuchpool", "portal", "nosuchpool");
	}

	/**
	 * The message is read from the deepest cause, so any wrapping exceptions are stepped over.
	 */
	private static void assertFailsWith(String message, String module, String ds) {
		try {
			EAP.jdbc.getTemplate(module, ds).queryForList("select 1");
			fail();
		} catch (RuntimeException e) {
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			assertEquals(message, cause.getMessage());
		}
	}

	@Test
	public void mysqlDialectOfThePoolRunsOnTheServer() {
		// An empty pool name gives the portal module's default pool, which is MySQL here.
		Dialect d = DialectFactory.getDialect("portal", "");
		assertTrue(d instanceof MySQLDialect);
		// The server evaluates each function. 2.345 rounded to 2 places is 2.35, 3 characters from
		// position 2 are bcd, c is at position 3 of abc, and a day after 2020-01-31 is 2020-02-01.
		Map<String, Object> row = EAP.jdbc.getTemplate().queryForMap("select " + d.concat("'a'", "'b'") + " C, "
				+ d.round("2.345", 2) + " R, " + d.substring("'abcdef'", 2, 3) + " S, " + d.indexof("'c'", "'abc'") + " I, "
				+ d.isnull("null", "'x'") + " N, " + d.datepart(d.todate("2020-01-31 10:20:30"), Dialect.TYPE_MINUTE) + " M, "
				+ d.datetochar(d.dateadd(d.todate("2020-01-31 10:20:30"), 1, Dialect.TYPE_DAY), Dialect.DATETIME_FORMAT_STANDARD)
				+ " D from DUAL");
		assertEquals("ab", row.get("C"));
		assertEquals("2.35", row.get("R").toString());
		assertEquals("bcd", row.get("S"));
		assertEquals("3", row.get("I").toString());
		assertEquals("x", row.get("N"));
		assertEquals("20", row.get("M"));
		assertEquals("2020-02-01 10:20:30", row.get("D"));
		// differences within one day, and a quoted argument of a function
		String t1 = d.todate("2020-01-31 10:20:30"), t2 = d.todate("2020-01-31 08:50:00");
		// 10:20:30 minus 08:50:00 is 1 h 30 min 30 s: 5430 seconds, 90.5 minutes, and 1.51 hours
		// to two places.
		row = EAP.jdbc.getTemplate().queryForMap("select " + d.datediff(t1, t2, Dialect.TYPE_HOUR) + " H, "
				+ d.datediff(t1, t2, Dialect.TYPE_MINUTE) + " M, " + d.datediff(t1, t2, Dialect.TYPE_SECOND) + " S, "
				+ d.fn("CONCAT", "O'Brien", "x") + " F from DUAL");
		assertEquals(1.51, ((Number) row.get("H")).doubleValue(), 0);
		assertEquals(90.5, ((Number) row.get("M")).doubleValue(), 0);
		assertEquals(5430, ((Number) row.get("S")).intValue());
		assertEquals("O'Brienx", row.get("F"));
	}

	@Test
	public void otherDialectsWriteTheirSql() {
		// DB2 builds minutes from the day, hour and minute differences.
		assertEquals("(days(a)-days(b))*1440 + (hour(a)-hour(b))*60 + minute(a) - minute(b)",
				new DB2Dialect().datediff("a", "b", Dialect.TYPE_MINUTE));
		for (Dialect d : new Dialect[] { new OracleDialect(), new DMDialect() }) {
			assertEquals("instr(F,'c')", d.indexof("'c'", "F"));
			assertEquals("add_months(F,1)", d.dateadd("F", 1, Dialect.TYPE_MONTH));
			// A year is written as twelve months for Oracle and DM.
			assertEquals("add_months(F,12)", d.dateadd("F", 1, Dialect.TYPE_YEAR));
		}
		for (Dialect d : new Dialect[] { new OracleDialect(), new DMDialect(), new DB2Dialect(), new SybaseDialect() }) {
			// Each dialect quotes strings with the apostrophe doubled and leaves numbers bare;
			// endsWith allows any prefix before the function name.
			assertTrue(d.fn("f", "O'Brien", 1).endsWith("f('O''Brien',1)"));
		}
	}

	@Test
	public void sqlTraceNumbersStayDistinctWhenTheDayChanges() throws Exception {
		// The private static date field is set through reflection.
		Field day = SequenceGenerator.class.getDeclaredField("date");
		day.setAccessible(true);
		ExecutorService pool = Executors.newFixedThreadPool(4);
		Callable<String> get = SequenceGenerator::get;
		// 500 rounds raise the chance that the calls meet right at the day reset.
		for (int round = 0; round < 500; round++) {
			day.setInt(null, 0); // no day of the week: the next call starts a new day
			Set<String> seqs = new HashSet<String>();
			// Four calls run together on the pool right after the reset, and all four results must
			// differ.
			for (Future<String> f : pool.invokeAll(Collections.nCopies(4, get)))
				seqs.add(f.get());
			assertEquals(4, seqs.size());
		}
		pool.shutdown();
	}
}
