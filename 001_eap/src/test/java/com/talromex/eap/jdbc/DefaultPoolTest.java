package com.talromex.eap.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The default pool of a module, reached in debug mode through DBConfig.xml. */
public class DefaultPoolTest {

	@Test
	public void moduleTemplateReachesTheDatabaseAndKnowsItsDialect() {
		DaoFactory dao = new DaoFactory();
		assertEquals(2, dao.getTemplate("portal").queryForList("select ID from VENDOR_INFO").size());
		assertTrue(dao.ifUseMySql("portal"));
	}
}
