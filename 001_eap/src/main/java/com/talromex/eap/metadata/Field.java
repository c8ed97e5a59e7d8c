package com.talromex.eap.metadata;

import org.dom4j.Element;

/**
 * One column of a schema.xml table: the column element's tag name is the column name, its
 * attributes give the rest (see {@link Table} for the XML form and the defaults).
 */
public class Field {

	private String name;
	private String title;
	private String type;
	private String pkGenerator;
	private boolean store;
	private boolean keyword;
	private boolean sorted;
	private String dictionKey;

	Field(Element element) {
		// The tag name is taken as written, so case is kept.
		this.name = element.getName();
		this.title = attr(element, "title", "");
		this.type = attr(element, "type", "String");
		this.pkGenerator = attr(element, "pkGenerator", "");
		this.store = bool(element, "store", true);
		this.keyword = bool(element, "keyword", false);
		this.sorted = bool(element, "sorted", false);
		this.dictionKey = attr(element, "dictionKey", "");
	}

	static String attr(Element element, String name, String def) {
		String value = element.attributeValue(name);
		// An absent attribute gives the default. A present one is trimmed, so title="" gives ""
		// rather than the default.
		return value == null ? def : value.trim();
	}

	static boolean bool(Element element, String name, boolean def) {
		String value = element.attributeValue(name);
		// An absent or blank value gives the default. Any value except "true" in any case is
		// false, so store="yes" turns store off.
		if (value == null || value.trim().length() == 0) {
			return def;
		}
		return "true".equalsIgnoreCase(value.trim());
	}

	/**
	 * 列名（元素名）
	 */
	public String getName() {
		return name;
	}

	/**
	 * 列标题，未设置时为""
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 数据类型：Date、String、Integer、Long、Numeric、Float，默认String
	 */
	public String getType() {
		return type;
	}

	/**
	 * 主键生成器："UUID"或"SP"，未设置时为""
	 */
	public String getPkGenerator() {
		return pkGenerator;
	}

	/**
	 * 是否写入索引，默认true
	 */
	public boolean isStore() {
		return store;
	}

	/**
	 * 是否作为关键字，默认false
	 */
	public boolean isKeyword() {
		return keyword;
	}

	/**
	 * 是否参与排序字段_sort，默认false
	 */
	public boolean isSorted() {
		return sorted;
	}

	/**
	 * 是否字典项（设置了dictionKey）
	 */
	public boolean isDictionKey() {
		// dictionKey is trimmed when read, so a whitespace-only attribute is not a dictionary
		// column.
		return dictionKey.length() > 0;
	}

	/**
	 * 字典类别，未设置时为""
	 */
	public String getDictionKey() {
		return dictionKey;
	}
}
