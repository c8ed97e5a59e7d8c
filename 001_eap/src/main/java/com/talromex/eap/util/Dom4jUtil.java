/*
 * Reads XML into dom4j documents, builds simple XML strings from maps, and writes documents to
 * files. Both read overloads obtain their parser from createReader, which turns off external
 * entity and external DTD loading before parsing. Writing goes from doc2XmlFile to
 * saveDocumentToFile, which picks a pretty-print format and streams the document to disk.
 */
package com.talromex.eap.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class Dom4jUtil {

	// 创建禁止加载外部实体的解析器
	private static SAXReader createReader() {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
		}
		return reader;
	}

	/**
	 * Closes the caller's stream after a successful parse, so the stream cannot be reused
	 * afterwards. An IOException on close is ignored and the parsed document is still returned.
	 */
	public static Document read(InputStream is) throws MalformedURLException, DocumentException {

		SAXReader reader = createReader();

		// 读取XML文件,获得document对象
		Document document = reader.read(is);
		try {
			is.close();
		} catch (IOException e) {
		}
		return document;

	}

	public static Document read(String fileName) throws DocumentException {

		SAXReader reader = createReader();

		// 读取XML文件,获得document对象
		Document document = reader.read(new File(fileName));

		return document;
	}

	/**
	 * Same layout as DocumentUtil.Map2Xml but adds an id attribute to the root: root response with
	 * msgId 7 gives <response id='7'>. Only Map values nest; any other value, a list included, is
	 * written through its string form.
	 */
	public static String Map2Xml(Map<String, Object> map, String root, int msgId) {
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		buf.append("<" + root + " id='" + msgId + "'>\r\n");
		appendMap2Xml(buf, map);
		buf.append("</" + root + ">");
		return buf.toString();
	}

	private static void appendMap2Xml(StringBuffer buf, Map<String, Object> map) {
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Map) {
				buf.append("<" + entry.getKey() + ">\r\n");
				appendMap2Xml(buf, (Map) value);
				buf.append("</" + entry.getKey() + ">\r\n");
			} else {
				buf.append("<" + entry.getKey() + ">");
				buf.append(entry.getValue());
				buf.append("</" + entry.getKey() + ">\r\n");
			}
		}
	}

	/**
	 * Round-trips the document through its XML text so that a freshly parsed copy is saved, then
	 * writes it with trimmed pretty-printing in UTF-8.
	 */
	public static void doc2XmlFile(Document document, String filePath, String fileName)
			throws DocumentException, IOException {
		String xmlStr = document.asXML();
		Document dcmt = DocumentHelper.parseText(xmlStr);
		saveDocumentToFile(dcmt, filePath, fileName, true, "UTF-8");
	}

	/**
	 * 
	 * @param document        Dom4j标准的dom对象
	 * @param xmlFilePath     文件路径
	 * @param xmlFileName     文件名
	 * @param isTrimText      是否清除所有文本节点空格，为false时使用DomXmlOutputFormat
	 * @param xmlEncoding     编码
	 * @throws IOException
	 */
	public static void saveDocumentToFile(Document document, String xmlFilePath, String xmlFileName, boolean isTrimText,
			String xmlEncoding) throws IOException {
		// The output path is the plain concatenation of directory and file name, so xmlFilePath
		// must end with a separator: dir/ plus a.xml gives dir/a.xml. mkdirs first creates any
		// missing parent directories.
		if (document != null && xmlFilePath != null && !"".equals(xmlFileName)) {
			File file = new File(xmlFilePath);
			if (!file.exists()) {
				file.mkdirs();
			}
			OutputFormat format = null;
			if (isTrimText) {
				format = OutputFormat.createPrettyPrint();
			} else {
				format = DomXmlOutputFormat.createPrettyPrint();
			}
			if (xmlEncoding != null) {
				format.setEncoding(xmlEncoding);
			} else {
				format.setEncoding("UTF-8");
			}
			// Closing the writer also closes the FileOutputStream it wraps.
			XMLWriter xmlWriter = new XMLWriter(new FileOutputStream(xmlFilePath + xmlFileName), format);
			xmlWriter.write(document);
			xmlWriter.close();
		}
	}
}
