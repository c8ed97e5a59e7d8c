/*
 * Converts dom4j elements into attribute maps and turns nested maps and lists back into an XML
 * string. On the reading side, element2Map handles one element, and elements2List and
 * elements2NestedMap apply it to each node of a list. On the writing side, Map2Xml writes the
 * declaration and root tag and hands the body to appendMap2Xml and appendList2Xml, which recurse
 * into each other. No state is shared between calls.
 */
package com.talromex.eap.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.tree.DefaultAttribute;

public class DocumentUtil {

	/**
	 * Copies each attribute of the element as a name to value entry; child elements and text are
	 * not read. A null element gives an immutable empty map, otherwise a new HashMap.
	 */
	public static Map<String, String> element2Map(Element el) {
		if (el == null) {
			return Collections.emptyMap();
		} else {
			List attributes = el.attributes();
			Map<String, String> row = new HashMap<String, String>();
			for (Object o : attributes) {
				// The cast expects attributes built by dom4j's default factory, which are
				// DefaultAttribute instances.
				DefaultAttribute attr = (DefaultAttribute) o;
				String name = attr.getName();
				String value = attr.getValue();
				row.put(name, value);
			}
			return row;
		}
	}

	/**
	 * Keeps list order, so the n-th map holds the attributes of the n-th node. Every node must be
	 * an Element or the cast throws ClassCastException; a null list gives an immutable empty list.
	 */
	public static List<Map<String, String>> elements2List(List nodes) {
		if (nodes == null) {
			return Collections.emptyList();
		} else {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (Object node : nodes) {
				list.add(element2Map((Element) node));
			}
			return list;
		}
	}

	/**
	 * Keys each attribute map by the element's id attribute. An element without id is stored under
	 * the null key, and a repeated id keeps only the last element. Unlike elements2List, a null
	 * list is not guarded and throws NullPointerException.
	 */
	public static Map<String, Map<String, String>> elements2NestedMap(List nodes) {
		Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
		for (Object node : nodes) {
			Element el = (Element) node;
			result.put(el.attributeValue("id"), element2Map(el));
		}
		return result;
	}

	public static String Map2Xml(Map<Object, Object> map, String root) {
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		buf.append("<" + root + ">\r\n");
		appendMap2Xml(buf, map);
		buf.append("</" + root + ">");
		return buf.toString();
	}

	/**
	 * Map values become a wrapping element, List values become one element per item, and anything
	 * else is written through its string form, so a null value prints as null. Element order
	 * follows HashMap iteration, not insertion.
	 */
	private static void appendMap2Xml(StringBuffer buf, Map<Object, Object> map) {
		for (Map.Entry<Object, Object> entry : map.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Map) {
				buf.append("<" + entry.getKey() + ">\r\n");
				appendMap2Xml(buf, (Map) value);
				buf.append("</" + entry.getKey() + ">\r\n");
			} else if (value instanceof List) {
				appendList2Xml(buf, entry.getKey(), (List) value);
			} else {
				buf.append("<" + entry.getKey() + ">");
				buf.append(entry.getValue());
				buf.append("</" + entry.getKey() + ">\r\n");
			}
		}
	}

	/**
	 * Uses the same key as the tag for every map in the list, so a list of two maps yields two
	 * sibling elements with that name; an empty list writes nothing.
	 */
	@SuppressWarnings("unchecked")
	private static void appendList2Xml(StringBuffer buf, Object key, List<Map<Object, Object>> list) {
		for (Map<Object, Object> map : list) {
			buf.append("<" + key + ">\r\n");
			appendMap2Xml(buf, map);
			buf.append("</" + key + ">\r\n");
		}
	}

	/**
	 * Builds a root with two plain values and a list holding one map whose DeviceInfo list holds
	 * one map, so the printed body nests DeviceId and DeviceName inside DeviceInfo inside
	 * AF_TALROMEX_MANSCDP under response.
	 */
	public static void main(String[] args) {
		Map<Object, Object> root = new HashMap<Object, Object>();
		List<Map<Object, Object>> list1 = new ArrayList<Map<Object, Object>>();
		List<Map<Object, Object>> list2 = new ArrayList<Map<Object, Object>>();
		Map<Object, Object> map1 = new HashMap<Object, Object>();
		Map<Object, Object> map2 = new HashMap<Object, Object>();
		Map<Object, Object> map3 = new HashMap<Object, Object>();
		Map<Object, Object> map4 = new HashMap<Object, Object>();
		root.put("PSP_TALROMEX_STATUS", "success");
		root.put("PSP_TALROMEX_DESC", "desc");
		map2.put("map2status", "success2");
		map2.put("map2desc", "desc2");
		map3.put("DeviceId", "1212102102");
		map3.put("DeviceName", "天河区心态顶层摄像机");
		map4.put("map4status", "success4");
		map4.put("map4desc", "desc4");
		list1.add(map1);
		list2.add(map3);
		map1.put("DeviceInfo", list2);
		root.put("AF_TALROMEX_MANSCDP", list1);
		System.out.println(DocumentUtil.Map2Xml(root, "response"));
	}
}
