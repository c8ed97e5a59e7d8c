/*
 * Reads a module's schema.xml and hands each child element of the root to the platform schema
 * loader.
 */
package com.talromex.eap.tag.controller;

import com.talromex.eap.EAP;
import com.talromex.eap.log.ServiceLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

class SchemaDefinition {

	/**
	 * A null stream is only logged. Read or load errors are logged, and the stream is closed
	 * afterwards in every case, with close errors ignored.
	 */
	void load(String context, InputStream in) {
		if (in == null) {
			ServiceLog.debug("Schema.xml not exits in Module"+context);
			return;
		}
		SAXReader reader = new SAXReader();
		try {
			ServiceLog.debug("Load schema.xml from Module"+context);
			Document doc = reader.read(in);
			List<Element> tables = doc.getRootElement().elements();
			for (Element table : tables) {
				EAP.schema.load(table);
			}
		} catch (Exception e) {
			ServiceLog.error("Fail to read schema.xml in Module"+context, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {				
				}
			}
		}
	}

}
