/*
 * Turns abstract SQL operations into expression text for DM. Each method splices the caller's
 * column or literal text into a function call or operator, without touching a database. Rounding
 * and random numbers go through the shared CommonSQLFunction helpers. Date arithmetic treats one
 * day as 1.0, so hours, minutes and seconds become fractions, and outer joins put the (+) marker
 * on the optional side. The class keeps no state, and dateadd, datepart and datediff throw a
 * RuntimeException for an unknown unit code.
 */
package com.talromex.eap.jdbc.dialect.impl;

import com.talromex.eap.jdbc.dialect.Dialect;

/**
 * This SQLDialect implements the support for DM
 */
public class DMDialect implements Dialect {

    public DMDialect() {
    }

    @Override

    public String round(String field, int precision)
    {
        return CommonSQLFunction.round(field, precision);
    }

    @Override
    public String rand()
    {
        return CommonSQLFunction.rand();
    }

    /**
     * Joins with the same + operator that getConcatOp returns, so concat("A","B") gives A+B.
     * Arguments go in verbatim, so literals must arrive quoted.
     */
    @Override
    public String concat(String field1, String field2)
    {
        return field1 + "+" + field2;
    }

    @Override
    public String concat(Object... args) 
    {
    	return "";
    }

    @Override
    public String getConcatOp()
    {
        return "+";
    }

    /**
     * instr takes the searched text first, so the parameters appear swapped: indexof("'x'","NAME")
     * gives instr(NAME,'x').
     */
    @Override
    public String indexof(String subs, String field)
    {
        return "instr(" + field + "," + subs + ")";
    }

    /**
     * start and size go straight into substr, whose positions count from 1: substring("NAME",2,3)
     * gives substr(NAME,2,3).
     */
    @Override
    public String substring(String field, int start, int size)
    {
        return "substr(" + field + "," + start + "," + size + ")";
    }

    @Override
    public String tolower(String field)
    {
        return "lower(" + field + ")";
    }

    @Override
    public String toupper(String field)
    {
        return "upper(" + field + ")";
    }

    @Override
    public String ltrim(String field)
    {
        return "ltrim(" + field + ")";
    }

    @Override
    public String length(String field)
    {
        return "length(" + field + ")";
    }

    @Override
    public String sysdate()
    {
        return "sysdate";
    }

    @Override
    public String dateadd(String field, int num, int type)
    {
        switch (type)
        {
        case Dialect.TYPE_YEAR: // 年
            // Years and months are calendar months through add_months: num=2 years gives
            // add_months(field,24), so leap days and month lengths count.
            return "add_months(" + field + "," + (num * 12) + ")";
        case Dialect.TYPE_MONTH: // 月
            return "add_months(" + field + "," + num + ")";
        case Dialect.TYPE_DAY: // 日
            // The double cast makes num=3 print as field+3.0.
            return field + "+" + (double) num;
        case Dialect.TYPE_HOUR: // 时
            // num=6 gives 6/24d=0.25, so field+0.25. A negative num prints as field+-0.25, which
            // still adds a negative fraction.
            return field + "+" + (num / 24d);
        case Dialect.TYPE_MINUTE: // 分
            return field + "+" + (num / 24d / 60d);
        case Dialect.TYPE_SECOND: // 秒
            // Seconds are num/86400 of a day, and small results print in Java exponent form: num=1
            // gives 1.1574074074074073E-5.
            return field + "+" + (num / 24d / 3600d);
        }
        throw new RuntimeException("未定义的日期时间加运算的类型");
    }

    /**
     * The masks hh24, mi and ss select the 24-hour clock, minutes and seconds. Every result is
     * zero-padded text, not a number.
     */
    @Override
    public String datepart(String field, int type)
    {
        switch (type)
        {
        case Dialect.TYPE_YEAR: // 年
            return "to_char(" + field + ", 'YYYY')";
        case Dialect.TYPE_MONTH: // 月
            return "to_char(" + field + ", 'MM')";
        case Dialect.TYPE_DAY: // 日
            return "to_char(" + field + ", 'DD')";
        case Dialect.TYPE_HOUR: // 时
            return "to_char(" + field + ", 'hh24')";
        case Dialect.TYPE_MINUTE: // 分
            return "to_char(" + field + ", 'mi')";
        case Dialect.TYPE_SECOND: // 秒
            return "to_char(" + field + ", 'ss')";
        }
        throw new RuntimeException("未定义的日期时间截取的类型");
    }

    @Override
    public String datediff(String field1, String field2, int type)
    {
        switch (type)
        {
        case Dialect.TYPE_YEAR: // 年
            // The difference is treated as a count of days, so years and months are approximated
            // over 365 and 30 days and rounded to two places: a 45-day gap gives 1.5 months.
            return "round((" + field1 + "-" + field2 + ")/365,2)";
        case Dialect.TYPE_MONTH: // 月
            return "round((" + field1 + "-" + field2 + ")/30,2)";
        case Dialect.TYPE_DAY: // 日
            return "round(" + field1 + "-" + field2 + ",2)";
        case Dialect.TYPE_HOUR: // 时
            // Hours, minutes and seconds scale the day count by 24, 1440 and 86400, so half a day
            // gives 12 hours.
            return "round((" + field1 + "-" + field2 + ")*24,2)";
        case Dialect.TYPE_MINUTE: // 分
        	return "round((" + field1 + "-" + field2 + ")*1440,2)";
        case Dialect.TYPE_SECOND: // 秒
        	return "round((" + field1 + "-" + field2 + ")*86400,2)";
        }
        throw new RuntimeException("未定义的日期时间相减的差的类型");
    }


    @Override
    public String datetochar(String field, int formatType)
    {
        // Any formatType other than the four named constants falls through to the full date-time
        // pattern.
        switch (formatType)
        {
        case Dialect.DATE_FORMAT_STANDARD:
            return "to_char(" + field + ", 'YYYY-MM-DD')";
        case Dialect.DATE_FORMAT_INT:
            return "to_char(" + field + ", 'YYYYMMDD')";
        case Dialect.TIME_FORMAT_STANDARD:
            return "to_char(" + field + ", 'hh24:mi:ss')";
        case Dialect.TIME_FORMAT_INT:
            return "to_char(" + field + ", 'hh24miss')";
        default:
            return "to_char(" + field + ", 'YYYY-MM-DD hh24:mi:ss')";
        }
    }

    @Override
    public String inttochar(String field)
    {
        return "to_char(" + field + ")";
    }
    
    /**
     * field goes in unquoted, so a literal must already carry its quotes and match the YYYY-MM-DD
     * hh24:mi:ss pattern.
     */
    @Override
    public String todate(String field)
    {
        return "to_date(" + field + ", 'YYYY-MM-DD hh24:mi:ss')";
    }

    /**
     * (+) marks field2's side as optional, which keeps every row on field1's side:
     * ljoin("A.ID","B.ID") gives A.ID=B.ID(+).
     */
    @Override
    public String ljoin(String field1, String field2)
    {
        return field1 + "=" + field2 + "(+)";
    }
    
    @Override
    public String rjoin(String field1, String field2)
    {
        return field1 + "(+)=" + field2;
    }
    
    /**
     * The result is a from-list followed by its own where clause, so further conditions must be
     * appended with and, not a second where.
     */
    @Override
    public String ljoint(String table1, String table2, String field1, String field2)
    {
        return table1 + "," + table2 + " where " + field1 + "=" + field2 + "(+)";
    }
    
    @Override
    public String rjoint(String table1, String table2, String field1, String field2)
    {
        return null;
    }

    @Override
    public String isnull(String field, String replace)
    {
        return "isnull(" + field + ", " + replace + ")";
    }

	@Override
	public String fn(String name, Object... args) {
		String sConcat = "";
		for (Object v:args) {
			if (v instanceof String) {
				// String arguments are wrapped in single quotes with embedded quotes doubled; other
				// objects use toString, so a null argument throws.
				sConcat = sConcat + ",'"+ v.toString().replace("'", "''") + "'";
			} else {
				sConcat = sConcat + "," + v.toString();
			}
		}
		// Each argument was prefixed with a comma, so the first one is removed: fn("f","a",2)
		// gives f('a',2). With no arguments the string stays empty and the result is f().
		sConcat = sConcat.replaceFirst(",", "");
		return name + "(" + sConcat + ")";
	}

	/**
	 * args is inserted as already-formatted text with no quoting, unlike fn.
	 */
	@Override
	public String fnName(String name, String args) {
		return name + "(" + args + ")";
	}
}
