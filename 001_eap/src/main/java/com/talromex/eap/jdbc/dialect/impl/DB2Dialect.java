/*
 * Builds DB2 SQL fragments as strings. Most methods take column names or expressions and wrap them
 * in DB2 functions, special registers or labeled durations. Callers splice the returned text into
 * larger statements, and arguments are inserted verbatim except for String values in fn, which are
 * quoted. Rounding, random values and left trim come from CommonSQLFunction. The date methods pick
 * their form from the Dialect unit and format constants and throw on units they do not handle.
 */
package com.talromex.eap.jdbc.dialect.impl;

import com.talromex.eap.jdbc.dialect.Dialect;

public class DB2Dialect implements Dialect {

	@Override
	public String round(String field, int precision) {
		return CommonSQLFunction.round(field, precision);
	}

	@Override
	public String rand() {
		return CommonSQLFunction.rand();
	}

	@Override
	public String concat(String field1, String field2) {
		return field1 + "||" + field2;
	}

	@Override
	public String concat(Object... fields) {
		return "";
	}

	@Override
	public String getConcatOp() {
		return "||";
	}

	@Override
	public String indexof(String subs, String field) {
		// DB2 posstr takes the searched string first, so field and subs appear in the reverse of
		// the parameter order.
		return "posstr(" + field + "," + subs + ")";
	}

	@Override
	public String substring(String field, int start, int size) {
		// start and size are written as given, with no shift between Java and SQL positions.
		return "substr(" + field + "," + start + "," + size + ")";
	}

	@Override
	public String tolower(String field) {
		return "lower(" + field + ")";
	}

	@Override
	public String toupper(String field) {
		return "upper(" + field + ")";
	}

	@Override
	public String ltrim(String field) {
		return CommonSQLFunction.ltrim(field);
	}

	@Override
	public String length(String field) {
		return "length(" + field + ")";
	}

	@Override
	public String sysdate() {
		return "current timestamp";
	}

	@Override
	public String dateadd(String field, int num, int type) {
		switch(type) {
			// Each labeled duration is appended after a plus sign, so a negative num gives text
			// such as "col + -3 days".
			case Dialect.TYPE_YEAR	  : return field + " + " + num + " years";
			case Dialect.TYPE_MONTH	  : return field + " + " + num + " months";
			case Dialect.TYPE_DAY	  : return field + " + " + num + " days";
			case Dialect.TYPE_HOUR	  : return field + " + " + num + " hours";
			case Dialect.TYPE_MINUTE  : return field + " + " + num + " minutes";
			case Dialect.TYPE_SECOND  : return field + " + " + num + " seconds";
			default: throw new RuntimeException("未定义的日期时间加运算的类型");
		}
	}

	@Override
	public String datepart(String field, int type) {
		switch(type) {
			case Dialect.TYPE_YEAR	  : return "year(" + field + ")"; 
			case Dialect.TYPE_MONTH	  : return "month(" + field + ")";
			case Dialect.TYPE_DAY	  : return "day(" + field + ")";
			case Dialect.TYPE_HOUR	  : return "hour(" + field + ")";
			case Dialect.TYPE_MINUTE  : return "minute(" + field + ")";
			case Dialect.TYPE_SECOND  : return "second(" + field + ")";
			default: throw new RuntimeException("未定义的日期时间截取的类型");
		}
	}

	@Override
	public String datediff(String t1, String t2, int type) {
		switch(type) {
			case Dialect.TYPE_YEAR:return "year(" + t1 + ")-year(" + t2 + ")";
			// The month difference is the year gap times 12 plus the month gap. For example, t1 in
			// month 3 of the year after t2 in month 11 gives 1*12 + 3 - 11 = 4, and the day of the
			// month is ignored.
			case Dialect.TYPE_MONTH:return "(year(" + t1 + ")-year(" + t2 + "))*12 + month("+t1+")-month("+t2+")";
			case Dialect.TYPE_DAY:return "days("+t1+") - days("+t2+")";
			// Hour and minute differences are built from the whole-day difference plus the hour
			// and minute gaps, and smaller units are ignored.
			case Dialect.TYPE_HOUR:return "(days("+t1+")-days("+t2+"))*24 + hour("+t1+")-hour("+t2+")";
			case Dialect.TYPE_MINUTE:return "(days("+t1+")-days("+t2+"))*1440 + (hour("+t1+")-hour("+t2+"))*60 + minute("+t1+") - minute("+t2+")";
			// Seconds combine the day difference with the difference in seconds since midnight.
			// For example, t1 at 00:00:01 on the day after t2 at 00:00:00 gives 1*86400 + 1 - 0 =
			// 86401.
			case Dialect.TYPE_SECOND:return "(days("+t1+")-days("+t2+"))*86400 + midnight_seconds("+t1+") - midnight_seconds("+t2+")";
			default: throw new RuntimeException("未定义的日期时间相减的差的类型");
		}
	}

	@Override
	public String datetochar(String field, int formatType) {
		switch(formatType) {
			// Each format slices the char form of the value by position: characters 1-10 for the
			// date and 12-19 for the time. The INT forms join 1-4, 6-7 and 9-10, or 12-13, 15-16
			// and 18-19, which drops the separators.
			case Dialect.DATE_FORMAT_STANDARD: return "substr(char(" + field + "),1,10)";
			case Dialect.DATE_FORMAT_INT: return "substr(char(" + field + "),1,4)||substr(char(" + field + "),6,2)||substr(char(" + field + "),9,2)";
			case Dialect.TIME_FORMAT_STANDARD: return "substr(char(" + field + "),12,8)";
			case Dialect.TIME_FORMAT_INT: return "substr(char(" + field + "),12,2)||substr(char(" + field + "),15,2)||substr(char(" + field + "),18,2)";
			// Any other formatType, including DATETIME_FORMAT_STANDARD and DEFINED_FORMAT, returns
			// the full char form.
			default:return "char(" + field + ")";
		}
	}

	@Override
	public String inttochar(String field) {
		return "char(" + field + ")";
	}

	@Override
	public String todate(String field) {
		// Only text that passes CommonSQLFunction.isValidDateTime is treated as a literal and
		// quoted if it is not already. Anything else, such as a column name, goes into timestamp()
		// as an expression.
		if(CommonSQLFunction.isValidDateTime(field)) {
			if(!field.startsWith("'"))
				field = "'"+field+"'";
		}
		return "timestamp(" + field + ")";
	}

	@Override
	public String ljoin(String field1, String field2) {
		// All four join builders throw instead of returning SQL, so outer-join text cannot be
		// obtained from this dialect.
		throw new RuntimeException("DB2对左右外连接的SQL拼写方法不同于Sybase/Oracle. 方言类暂不支持");
	}

	@Override
	public String rjoin(String field1, String field2) throws RuntimeException {
		throw new RuntimeException("DB2对左右外连接的SQL拼写方法不同于Sybase/Oracle. 方言类暂不支持");
	}
	
	@Override
	public String ljoint(String t1, String t2, String field1, String field2) {
		throw new RuntimeException("DB2对左右外连接的SQL拼写方法不同于Sybase/Oracle. 方言类暂不支持");
	}

	@Override
	public String rjoint(String t1, String t2, String field1, String field2) {
		throw new RuntimeException("DB2对左右外连接的SQL拼写方法不同于Sybase/Oracle. 方言类暂不支持");
	}

	@Override
	public String isnull(String field, String str) {
		// value() returns its first non-null argument, so str is used only when field is null.
		return "value(" + field + ", " + str + ")";
	}

	@Override
	public String fn(String name, Object... vals) {
		String str = "";
		for(Object v : vals) {
			// String values are wrapped in single quotes with embedded quotes doubled; other values
			// go in through toString, and a null element throws.
			if(v instanceof String)
				str+=",'"+v.toString().replace("'", "''")+"'";
			else
				str+=","+v.toString();
		}
		// Each argument was prefixed with a comma, so removing the first comma leaves the argument
		// list. For example, fn("f", "a'b", 3) gives f('a''b',3), and a call with no arguments
		// gives f().
		str = str.replaceFirst(",", "");
		return name+"("+str+")";
	}
	
	@Override
	public String fnName(String name, String vals) {
		// vals is inserted as written, with no quoting, unlike in fn.
		return name+"("+vals+")";
	}	
}
