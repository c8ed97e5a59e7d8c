/*
 * Parses a one-table schema from inline XML with dom4j, hands the table element to
 * SchemaDefinitions.load, and then reads the resulting Table back by its element name. It checks
 * the primary key and its generator, the order of the fields, and the type and dictionary key of
 * each column.
 */
package com.talromex.eap.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class SchemaDefinitionsTest {

	@Test
	public void loadsATableFromSchemaXml() throws Exception {
		Element root = DocumentHelper.parseText("<schema><SYS_NOTE title='Notes'>"
				+ "<NOTE_ID type='String' primaryKey='true' pkGenerator='UUID'/>"
				+ "<KIND title='kind' dictionKey='NOTE_KIND' keyword='true'/>"
				+ "<CREATE_TIME title='created' type='Date' sorted='true'/></SYS_NOTE></schema>").getRootElement();
		SchemaDefinitions schema = new SchemaDefinitions();
		schema.load((Element) root.elements().get(0));

		assertTrue(schema.contains("SYS_NOTE"));
		Table table = schema.get("SYS_NOTE");
		assertEquals("", table.getIndice());
		assertEquals("NOTE_ID", table.getPrimaryKey().getName());
		assertEquals("UUID", table.getPrimaryKey().getPkGenerator());
		// Fields keep the order of the child elements (NOTE_ID, KIND, CREATE_TIME), so index 2 is
		// the third column.
		assertEquals("CREATE_TIME", table.getFields().get(2).getName());
		assertEquals("Date", table.getMetaData().get("CREATE_TIME").getType());
		assertEquals("NOTE_KIND", table.getMetaData().get("KIND").getDictionKey());
		// A column with no dictionKey attribute answers false here.
		assertFalse(table.getMetaData().get("CREATE_TIME").isDictionKey());
	}
}
