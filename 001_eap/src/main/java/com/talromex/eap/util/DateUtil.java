package com.talromex.eap.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. The default text form is "yyyy-MM-dd HH:mm:ss".
 */
public class DateUtil {

	private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_PATTERN = "yyyy-MM-dd";

	/**
	 * Shared formats; SimpleDateFormat is not thread-safe, so use them through
	 * {@link #toString(Date, DateFormat)}, which locks the format.
	 */
	public static final SimpleDateFormat yyMM_sdf = new SimpleDateFormat("yyMM");
	/**
	 * These are mutable and shared: calling format or parse on them directly from several threads
	 * can give wrong results.
	 */
	public static final SimpleDateFormat yyyyMMdd_sdf = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss"; throws IllegalArgumentException when the text does not parse.
	 */
	public static Date toDate(String date) {
		return toDate(date, DATE_TIME_PATTERN);
	}

	/**
	 * Parses the text with the given pattern; throws IllegalArgumentException when it does not
	 * parse.
	 */
	public static Date toDate(String date, String pattern) {
		try {
			// A new format for each call, so parsing needs no lock. The format is lenient by
			// default: "2024-02-30 00:00:00" rolls over to 1 March.
			return new SimpleDateFormat(pattern).parse(date);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Cannot parse date '" + date + "' with pattern " + pattern, e);
		}
	}

	/**
	 * Formats the date with the given format, locking the format while it is used.
	 */
	public static String toString(Date date, DateFormat format) {
		// The lock is the format object itself, so it only protects callers that all go through
		// this method.
		synchronized (format) {
			return format.format(date);
		}
	}

	/**
	 * Formats the date with the given pattern.
	 */
	public static String dateToString(Date date, String pattern) {
		// The format is not shared, so no lock is needed.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Today as "yyyy-MM-dd".
	 */
	public static String getDate() {
		return dateToString(new Date(), DATE_PATTERN);
	}

	/**
	 * Now as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getDateTime() {
		return dateToString(new Date(), DATE_TIME_PATTERN);
	}

	/**
	 * The current year, e.g. "2024".
	 */
	public static String getThisYear() {
		// Uses the default time zone and locale.
		return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
	}

	/**
	 * Adds amount of the Calendar field (e.g. Calendar.DATE) to a "yyyy-MM-dd HH:mm:ss" date and
	 * returns the result in the same form.
	 */
	public static String getDayAfter(String date, int calendarField, int amount) {
		Calendar c = Calendar.getInstance();
		c.setTime(toDate(date));
		// Calendar.add carries into larger fields: adding 1 DATE to "2024-01-31 10:00:00" gives
		// "2024-02-01 10:00:00".
		c.add(calendarField, amount);
		return dateToString(c.getTime(), DATE_TIME_PATTERN);
	}
}
