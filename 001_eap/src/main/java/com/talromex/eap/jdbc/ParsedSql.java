/*
 * Holds SQL text with :name parameters and the ordered list of those names, and turns it into
 * positional JDBC SQL. getSql splits the text at #{...} markers and parses each piece with
 * NamedParameterUtil.prepare. It drops optional pieces whose keys are absent, swaps each :name for
 * ? and rebuilds parameterNames in the same order. getParamters, called afterwards on the same
 * instance, then returns values that line up with the placeholders. getTraceSql inlines values for
 * logging.
 */
package com.talromex.eap.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SQL表达式
 */
public class ParsedSql {
	private String originalSql;
	private List<String> parameterNames;

	ParsedSql(String originalSql) {
		this.parameterNames = new ArrayList<String>();
		this.originalSql = originalSql;
	}

	String getOriginalSql() {
		return originalSql;
	}

	/**
	 * Only the name is kept, in call order and with repeats; the positions are not stored.
	 */
	void addNamedParameter(String parameterName, int startIndex, int endIndex) {
		this.parameterNames.add(parameterName);
	}

	List<String> getParameterNames() {
		return this.parameterNames;
	}

	public Object[] getParamters(Map params) {
		// Values follow parameterNames order and a missing key gives null, so names [a, b] with
		// the map {b=2} give [null, 2].
		Object[] list = new Object[parameterNames.size()];
		for (int i = 0; i < parameterNames.size(); i++) {
			list[i] = params.get(parameterNames.get(i));
		}
		return list;
	}

	/**
	 * 根据语句中的参数值替换占位符SQL
	 */
	private String substitueNamedParameters() {
		String sql = originalSql;
		for (int i = 0; i < parameterNames.size(); i++) {
			String param = parameterNames.get(i);
			// Each name replaces only its first remaining match, so a name used twice is replaced
			// once per list entry, left to right.
			sql = sql.replaceFirst(":" + param, "?");
		}
		return sql;
	}

	/**
	 * 将传入的参数值替换占位符SQL
	 */
	String getTraceSql(Map<String, ?> params) {
		String sql = new String(originalSql);
		// Each ? in turn takes the value of the next name; a null or missing value becomes an
		// empty text.
		for (int i = 0; i < parameterNames.size(); i++) {
			String param = parameterNames.get(i);
			String value = "";
			if (params.get(param) != null)
				value = params.get(param).toString();
			// replaceFirst treats $ in the replacement as a group reference, so dollars are hidden
			// under a token and put back after the swap.
			String replacement = value.replaceAll("\\$", "RDS_CHAR_DOLLAR"); 
			sql = sql.replaceFirst("\\?", replacement);
			sql = sql.replaceAll("RDS_CHAR_DOLLAR", "\\$");
		}
		return sql;
	}

	/**
	 * 根据#、{、}标记将SQL分成多段
	 * 
	 * @return 每段SQL的List集合
	 */
	private List<StringBuffer> splitELTag() {
		String sql = originalSql;
		char[] sqlArray = sql.toCharArray();
		List<StringBuffer> sections = new ArrayList<StringBuffer>();
		StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < sqlArray.length; i++) {
			// '#' and '}' both close a section and '{' is dropped; an optional section keeps its
			// '#' as a mark, so "a #{b} c" yields the sections "a ", "#b" and " c".
			if ((sqlArray[i] == '#') || (sqlArray[i] == '}')) {
				if (sb.length() > 0) {
					sections.add(sb);
				}
				sb = new StringBuffer(sqlArray[i] == '#' ? "#" : "");
				continue;
			}
			if (sqlArray[i] != '{') {
				sb.append(sqlArray[i]);
			}
		}
		if (sb.length() > 0) {
			sections.add(sb);
		}
		return sections;
	}

	/**
	 * 说明：获取SQL语句
	 */
	public String getSql(Map<String, Object> params) {
		List<StringBuffer> sections = splitELTag();
		StringBuffer sql = new StringBuffer();
		// parameterNames is rebuilt on every call, so it reflects only the sections kept for this
		// params map.
		parameterNames.clear();
		nextSection: for (int i = 0; i < sections.size(); i++) {
			String s = sections.get(i).toString();
			boolean optional = s.startsWith("#");
			// The leading # is stripped before parsing, so it never reaches the SQL.
			ParsedSql ps = NamedParameterUtil.prepare(optional ? s.substring(1) : s);
			List<String> list = ps.getParameterNames();
			if (list.size() != 0) {
				for (int j = 0; j < list.size(); j++) {
					// Only the presence of a key is checked; a key mapped to null is accepted. An
					// optional section missing a key is dropped.
					if (!params.containsKey(list.get(j))) {
						if (optional) {
							// Skips the whole optional section, its fixed text included, and moves
							// on to the next one.
							continue nextSection;
						}
						throw new RuntimeException("SQL语句中没有为参数[" + list.get(j) + "]指定值！");
					}
				}
				sql.append(ps.substitueNamedParameters());
				parameterNames.addAll(ps.parameterNames);
			} else {
				// Sections without named parameters, optional or not, are copied unchanged.
				sql.append(ps.originalSql);
			}
		}
		return sql.toString();
	}

	/**
	 * 说明：获取SQL语句内容
	 * 
	 * @return SQL语句内容
	 */
	@Override
	public String toString() {
		return originalSql;
	}
}
