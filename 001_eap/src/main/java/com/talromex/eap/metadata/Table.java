package com.talromex.eap.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Table (or view) definition read from one child element of a web app's /META-INF/schema.xml.
 * The element name is the table name and each child element is a column named by its tag:
 *
 * <pre>
 * &lt;schema&gt;
 *   &lt;SYS_USER title="Users" indice=""&gt;
 *     &lt;USER_ID title="id" type="String" primaryKey="true" pkGenerator="UUID"/&gt;
 *     &lt;NAME title="name" type="String" keyword="true" store="true" sorted="false"/&gt;
 *     &lt;SEX title="sex" type="String" keyword="true" dictionKey="SEX"/&gt;
 *     &lt;CREATE_TIME title="created" type="Date" sorted="true"/&gt;
 *   &lt;/SYS_USER&gt;
 * &lt;/schema&gt;
 * </pre>
 *
 * Table attributes: title (default: the table name), indice (search index name; "" or absent =
 * no search index). Column attributes: title (default ""; only titled columns appear in the
 * audit log), type (Date, String, Integer, Long, Numeric or Float; default String),
 * primaryKey ("true" on one column), pkGenerator (UUID or SP, on the key column; default ""),
 * store (default true), keyword (default false), sorted (default false), dictionKey (dictionary
 * kind; default "", meaning not a dictionary column).
 */
public class Table {

	private String name;
	private String title;
	private String indice;
	private Field primaryKey;
	private List<Field> fields = new ArrayList<Field>();
	private Map<String, Field> metaData = new LinkedHashMap<String, Field>();

	@SuppressWarnings("unchecked")
	public Table(Element element) {
		this.name = element.getName();
		// title defaults to the table name. indice defaults to "", meaning no search index.
		this.title = Field.attr(element, "title", name);
		this.indice = Field.attr(element, "indice", "");
		// Only child elements are read, and each becomes a column. The raw list needs the
		// unchecked cast.
		List<Element> columns = element.elements();
		for (Element column : columns) {
			Field field = new Field(column);
			fields.add(field);
			// With duplicate tag names, both columns stay in fields, but metaData keeps only the
			// later one, at the earlier one's position.
			metaData.put(field.getName(), field);
			// Only the first column marked primaryKey="true" becomes the key. Later ones are
			// ignored, so a composite key is not represented.
			if (primaryKey == null && Field.bool(column, "primaryKey", false)) {
				primaryKey = field;
			}
		}
		// Wrapped after filling, so callers cannot change the definition.
		fields = Collections.unmodifiableList(fields);
		metaData = Collections.unmodifiableMap(metaData);
	}

	/**
	 * 表名（元素名）
	 */
	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * 索引名，无索引时为""
	 */
	public String getIndice() {
		return indice;
	}

	/**
	 * 主键列，没有列标记primaryKey="true"时为null
	 */
	public Field getPrimaryKey() {
		return primaryKey;
	}

	/**
	 * 列名到列定义
	 */
	public Map<String, Field> getMetaData() {
		return metaData;
	}

	/**
	 * 按定义顺序的列
	 */
	public List<Field> getFields() {
		return fields;
	}
}
