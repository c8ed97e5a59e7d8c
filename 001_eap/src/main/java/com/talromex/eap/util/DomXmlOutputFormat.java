package com.talromex.eap.util;

import org.dom4j.io.OutputFormat;

/**
 * Indented XML output that keeps text nodes as they are (no trimming or padding), for documents
 * whose text values must not change on save.
 */
public class DomXmlOutputFormat extends OutputFormat {

	/**
	 * Two-space indent and new lines like OutputFormat.createPrettyPrint, but text is not trimmed.
	 */
	public static DomXmlOutputFormat createPrettyPrint() {
		DomXmlOutputFormat format = new DomXmlOutputFormat();
		format.setIndentSize(2);
		format.setNewlines(true);
		// Trimming would strip spaces at the ends of a text node and padding would add spaces, so
		// both are off to keep values unchanged.
		format.setTrimText(false);
		format.setPadText(false);
		return format;
	}
}
