package com.talromex.eap.util;

import java.util.List;
import java.util.Map;

/**
 * String helpers shared by the platform.
 */
public class StringUtil {

	/**
	 * True when the string is null, empty or only whitespace.
	 */
	public static boolean isNull(String s) {
		// trim only removes characters up to U+0020, so a no-break space counts as content.
		return s == null || s.trim().length() == 0;
	}

	/**
	 * True when the string is null or has length 0 (whitespace counts as content).
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * True when the object is null or its text is empty or only whitespace.
	 */
	public static boolean isObjectNull(Object o) {
		return o == null || isNull(o.toString());
	}

	/**
	 * The object's text, or "" for null.
	 */
	public static String toString(Object o) {
		return o == null ? "" : o.toString();
	}

	/**
	 * The object's text, or def when the object is null or its text is blank.
	 */
	public static String toString(Object o, String def) {
		if (o == null) {
			return def;
		}
		String s = o.toString();
		return isNull(s) ? def : s;
	}

	/**
	 * The trimmed string, or "" for null.
	 */
	public static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	/**
	 * The value left-padded with zeros to the given width, e.g. format(12, 6) gives "000012". A
	 * value wider than width is returned whole.
	 */
	public static String format(long value, int width) {
		if (width <= 0) {
			// A width of 0 or less cannot be put into a format pattern.
			return String.valueOf(value);
		}
		// The sign counts toward the width: format(-12, 6) gives "-00012".
		return String.format("%0" + width + "d", value);
	}

	/**
	 * s repeated n times; "" when n is 0 or less.
	 */
	public static String copyString(int n, String s) {
		// A null s is appended as the text "null".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * SQL text for the log with each "?" (outside quoted literals) replaced by the argument at the
	 * same position. "?" marks without an argument stay as they are.
	 */
	public static String traceSql(String sql, Object... args) {
		if (sql == null || args == null || args.length == 0) {
			return sql;
		}
		StringBuilder sb = new StringBuilder(sql.length() + args.length * 8);
		boolean inQuote = false;
		int idx = 0;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			// A doubled quote inside a literal toggles twice, so in 'it''s' the text stays inside
			// the literal.
			if (c == '\'') {
				inQuote = !inQuote;
				sb.append(c);
			} else if (c == '?' && !inQuote && idx < args.length) {
				// Arguments are used left to right; any left over once the marks run out are
				// ignored.
				sb.append(sqlValue(args[idx++]));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * SQL text for the log with each ":name" (outside quoted literals) replaced by the value of
	 * that key. Names missing from the map stay as they are.
	 */
	@SuppressWarnings("rawtypes")
	public static String traceSql(String sql, Map params) {
		if (sql == null || params == null || params.isEmpty()) {
			return sql;
		}
		StringBuilder sb = new StringBuilder(sql.length() + params.size() * 8);
		boolean inQuote = false;
		int len = sql.length();
		int i = 0;
		while (i < len) {
			char c = sql.charAt(i);
			if (c == '\'') {
				inQuote = !inQuote;
			} else if (c == ':' && !inQuote && i + 1 < len && isNameChar(sql.charAt(i + 1))
					&& (i == 0 || sql.charAt(i - 1) != ':')) {
				int j = i + 1;
				while (j < len && isNameChar(sql.charAt(j))) {
					j++;
				}
				String name = sql.substring(i + 1, j);
				// With an unknown name only the ":" is appended here; the name's characters are
				// copied one at a time by later passes.
				if (params.containsKey(name)) {
					sb.append(sqlValue(params.get(name)));
					i = j;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * Sets every null value of the row to "" in place.
	 */
	public static void trimNull(Map<String, Object> row) {
		if (row == null) {
			return;
		}
		// Values are set through the entry, so the map's structure does not change during the
		// loop.
		for (Map.Entry<String, Object> entry : row.entrySet()) {
			if (entry.getValue() == null) {
				entry.setValue("");
			}
		}
	}

	/**
	 * Sets every null value of each row to "" in place and returns the same list.
	 */
	public static List<Map<String, Object>> trimNull(List<Map<String, Object>> rows) {
		if (rows != null) {
			for (Map<String, Object> row : rows) {
				trimNull(row);
			}
		}
		return rows;
	}

	private static boolean isNameChar(char c) {
		// Letters and digits from any script count, not only ASCII.
		return Character.isLetterOrDigit(c) || c == '_';
	}

	private static String sqlValue(Object value) {
		if (value == null) {
			return "NULL";
		}
		// Numbers and booleans go in bare; everything else, dates included, is written as quoted
		// text.
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		// Example: O'Neil becomes 'O''Neil'.
		return "'" + value.toString().replace("'", "''") + "'";
	}
}
