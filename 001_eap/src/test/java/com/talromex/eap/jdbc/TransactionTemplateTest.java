/*
 * Checks that the transaction templates of the "notes" module, both positional and
 * named-parameter, run a batch or a callback as one transaction. When a later statement fails, the
 * statements before it are undone. A second argument picks another pool, here videoweb.
 * assertRollsBack counts the T6-TX notes before a call that must throw and compares that count
 * with the one after it.
 */
package com.talromex.eap.jdbc;

import static com.talromex.eap.jdbc.DaoFactoryTest.notes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talromex.eap.EAP;
import com.talromex.eap.jdbc.aop.NameParameterTransactionJdbcTemplate;
import com.talromex.eap.jdbc.aop.TransactionJdbcTemplate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** Statements of one transaction template call commit together or roll back together. */
public class TransactionTemplateTest {
	private static final String INSERT = "insert into SYS_NOTE(NOTE_ID, KIND) values (?, 'T6-TX')";
	private static final String NAMED_INSERT = "insert into SYS_NOTE(NOTE_ID, KIND) values (:id, 'T6-TX')";

	@Before
	public void clean() {
		// Runs before each test, so the counts of T6-TX notes start from zero.
		EAP.jdbc.getTemplate("notes").update("delete from SYS_NOTE where KIND = 'T6-TX'");
	}

	@Test
	public void transactionTemplateCommitsOrRollsBackTheWholeBatch() throws Exception {
		TransactionJdbcTemplate tx = EAP.jdbc.getTransactionTemplate("notes");
		String a = EAP.keyTool.getUUID(), b = EAP.keyTool.getUUID();
		// One statement with a list of arrays runs once per array, and each run inserts one row.
		assertArrayEquals(new int[] { 1, 1 }, tx.batchUpdate(INSERT, Arrays.asList(new Object[] { a }, new Object[] { b })));
		// Statements pair with parameter arrays by position: the insert takes c, and the update
		// sets STATUS 2 on note a. That leaves a, b and c, three notes.
		assertArrayEquals(new int[] { 1, 1 }, tx.batchUpdate(new String[] { INSERT, "update SYS_NOTE set STATUS = ? where NOTE_ID = ?" },
				Arrays.asList(new Object[] { "c" }, new Object[] { 2, a })));
		assertEquals(3, notes("T6-TX"));
		// the duplicate key fails the second statement: the first is undone
		assertRollsBack(() -> tx.batchUpdate(new String[] { "delete from SYS_NOTE where NOTE_ID = '" + a + "'",
				"insert into SYS_NOTE(NOTE_ID, KIND) values ('" + b + "', 'T6-TX')" }));
		// Inserting d and then b again breaks the key, so the insert of d is undone too.
		assertRollsBack(() -> tx.batchUpdate(INSERT, Arrays.asList(new Object[] { "d" }, new Object[] { b })));

		TransactionJdbcTemplate txOfPool = EAP.jdbc.getTransactionTemplate("notes", "videoweb");
		assertEquals("done", txOfPool.execute((status, jdbc) -> {
			jdbc.update(INSERT, "e");
			return "done";
		}));
		assertEquals(4, notes("T6-TX"));
		// The callback's second insert of f repeats the key, and the exception escaping execute
		// rolls back the first insert.
		assertRollsBack(() -> txOfPool.execute((status, jdbc) -> {
			jdbc.update(INSERT, "f");
			return jdbc.update(INSERT, "f");
		}));
		// setRollbackOnly undoes the work without an error
		txOfPool.execute((status, jdbc) -> {
			jdbc.update(INSERT, "g");
			status.setRollbackOnly();
			return null;
		});
		assertEquals(4, notes("T6-TX"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void nameParameterTransactionTemplateCommitsOrRollsBackTheWholeBatch() throws Exception {
		NameParameterTransactionJdbcTemplate tx = EAP.jdbc.getNameParameterTransactionTemplate("notes");
		Map<String, Object> a = id(EAP.keyTool.getUUID()), b = id(EAP.keyTool.getUUID());
		// Each map supplies :id for one run of the named insert.
		assertArrayEquals(new int[] { 1, 1 }, tx.batchUpdate(NAMED_INSERT, new Map[] { a, b }));
		assertArrayEquals(new int[] { 1, 1 }, EAP.jdbc.getNameParameterTransactionTemplate("notes", "videoweb")
				.batchUpdate(new String[] { NAMED_INSERT, "update SYS_NOTE set STATUS = 1 where NOTE_ID = :id" }, new Map[] { id("c"), a }));
		assertEquals(3, notes("T6-TX"));
		List<Map<String, Object>> failing = Arrays.asList(id("d"), b);
		// The batch also accepts a List of maps. Here d is inserted first, then b clashes with an
		// existing key.
		assertRollsBack(() -> tx.batchUpdate(new String[] { NAMED_INSERT, NAMED_INSERT }, failing));
		assertRollsBack(() -> tx.batchUpdate(NAMED_INSERT, new Map[] { id("e"), a }));
		// Inside execute the callback's template takes positional parameters, just as the plain
		// transaction template does.
		assertEquals("done", tx.execute((status, jdbc) -> {
			jdbc.update(INSERT, "f");
			return "done";
		}));
		assertEquals(4, notes("T6-TX"));
		assertRollsBack(() -> tx.execute((status, jdbc) -> {
			jdbc.update(INSERT, "g");
			return jdbc.update(INSERT, "g");
		}));
	}

	private static Map<String, Object> id(String id) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		return params;
	}

	/** The call fails and leaves the notes as they were. */
	private static void assertRollsBack(Runnable call) {
		// Counted before the call so that any row the call wrote and kept would show up as a
		// changed count.
		int before = notes("T6-TX");
		try {
			call.run();
			// fail() throws AssertionError, which is not a RuntimeException, so a call that does
			// not throw escapes the catch below and fails the test.
			fail();
		} catch (RuntimeException e) {
			assertEquals(before, notes("T6-TX"));
		}
	}
}
