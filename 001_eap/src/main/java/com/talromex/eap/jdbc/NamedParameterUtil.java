/*
 * Finds :name placeholders in SQL with one left-to-right scan that skips quoted text and :: casts.
 * It then either records each placeholder in a ParsedSql or writes parameter values into the text
 * for logging. Both public methods use findParameters, so they agree on what counts as a
 * parameter.
 */
package com.talromex.eap.jdbc;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 命名参数SQL解析工具：识别 :name 形式的参数（跳过引号中的文字和 :: 类型转换）。
 * A name is letters, digits and underscores, so "c3 like :p_c3||'%'" holds the name p_c3.
 */
public class NamedParameterUtil {

	private NamedParameterUtil() {
	}

	/**
	 * 解析SQL中的命名参数，按出现顺序记录每一处（重复的名字也逐个记录）
	 */
	public static ParsedSql prepare(String sql) {
		ParsedSql parsedSql = new ParsedSql(sql);
		for (int[] pos : findParameters(sql)) {
			// pos[0] is the colon, so the name starts one character later; the offsets point into
			// the original SQL.
			parsedSql.addNamedParameter(sql.substring(pos[0] + 1, pos[1]), pos[0], pos[1]);
		}
		return parsedSql;
	}

	/**
	 * 将参数值填入命名参数SQL，用于日志；参数表中没有的名字保持原样
	 */
	public static String getTraceSql(String sql, Map<String, ?> params) {
		if (sql == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(sql.length() + 32);
		int last = 0;
		for (int[] pos : findParameters(sql)) {
			String name = sql.substring(pos[0] + 1, pos[1]);
			// Copies the text between the previous parameter and this colon unchanged; for
			// example, "id = :id" with id=5 gives "id = 5".
			sb.append(sql, last, pos[0]);
			if (params != null && params.containsKey(name)) {
				appendValue(sb, params.get(name));
			} else {
				sb.append(sql, pos[0], pos[1]);
			}
			last = pos[1];
		}
		sb.append(sql, last, sql.length());
		return sb.toString();
	}

	/**
	 * Start (at the colon) and end (exclusive) of every :name outside quotes, in order.
	 */
	private static List<int[]> findParameters(String sql) {
		List<int[]> found = new ArrayList<int[]>();
		int len = sql.length();
		int i = 0;
		while (i < len) {
			char c = sql.charAt(i);
			if (c == '\'' || c == '"') {
				// A doubled quote inside the literal ends and reopens it, which skips the same text.
				int j = sql.indexOf(c, i + 1);
				// An unterminated quote skips the rest of the SQL, so no parameter after it is
				// found.
				i = j < 0 ? len : j + 1;
				continue;
			}
			if (c == ':') {
				if (i + 1 < len && sql.charAt(i + 1) == ':') {
					// PostgreSQL cast such as value::text
					i += 2;
					continue;
				}
				int j = i + 1;
				while (j < len && isNameChar(sql.charAt(j))) {
					j++;
				}
				// A colon followed by no name character, as in ":=" or a trailing ":", is not a
				// parameter.
				if (j > i + 1) {
					found.add(new int[] { i, j });
				}
				i = j;
				continue;
			}
			i++;
		}
		return found;
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	private static void appendValue(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else if (value instanceof Collection) {
			Iterator<?> it = ((Collection<?>) value).iterator();
			while (it.hasNext()) {
				appendValue(sb, it.next());
				if (it.hasNext()) {
					sb.append(',');
				}
			}
		} else if (value instanceof byte[]) {
			// Byte arrays appear only as their length, for example <byte[16]>, and must be tested
			// before the general array branch.
			sb.append("<byte[").append(((byte[]) value).length).append("]>");
		} else if (value.getClass().isArray()) {
			int n = Array.getLength(value);
			for (int k = 0; k < n; k++) {
				if (k > 0) {
					sb.append(',');
				}
				appendValue(sb, Array.get(value, k));
			}
		} else {
			// Any other value is quoted with its inner quotes doubled, so it's prints as 'it''s'.
			sb.append('\'').append(value.toString().replace("'", "''")).append('\'');
		}
	}
}
