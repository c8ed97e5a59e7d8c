package com.talromex.eap.jdbc.dialect.impl;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * SQL fragments written the same way in several dialects.
 */
public class CommonSQLFunction {

	/**
	 * Date-time literal forms recognised by isValidDateTime, longest first.
	 */
	private static final String[] DATE_TIME_PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	private CommonSQLFunction() {
	}

	/**
	 * 四舍五入保留precision位小数：round(field, precision)
	 */
	public static String round(String field, int precision) {
		// field is written into the SQL unquoted, so it must already be a column or expression.
		// Example: round(PRICE, 2).
		return "round(" + field + ", " + precision + ")";
	}

	/**
	 * 随机数：rand()
	 */
	public static String rand() {
		return "rand()";
	}

	/**
	 * 去掉左边空格：ltrim(field)
	 */
	public static String ltrim(String field) {
		return "ltrim(" + field + ")";
	}

	/**
	 * Whether the text (with or without surrounding single quotes) is a date-time literal such
	 * as 2011-01-01, 2011-01-01 08:30 or 2011-01-01 08:30:00; column names and expressions give
	 * false.
	 */
	public static boolean isValidDateTime(String field) {
		if (field == null) {
			return false;
		}
		String s = field.trim();
		if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
			s = s.substring(1, s.length() - 1).trim();
		}
		for (String pattern : DATE_TIME_PATTERNS) {
			// Requiring equal length forces zero-padded fields. "2011-1-1" has 8 characters, so it
			// matches no pattern even though a plain parse would accept it.
			if (s.length() != pattern.length()) {
				continue;
			}
			// A new format is made on every call because SimpleDateFormat is not thread-safe.
			// Non-lenient parsing rejects dates such as 2011-02-30.
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			// The whole text must be consumed, so trailing characters give false.
			if (format.parse(s, pos) != null && pos.getIndex() == s.length()) {
				return true;
			}
		}
		return false;
	}
}
