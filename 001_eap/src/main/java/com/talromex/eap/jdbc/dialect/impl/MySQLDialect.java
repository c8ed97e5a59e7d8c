/*
 * Renders the same abstract SQL operations as MySQL expression text, mostly through named
 * functions: CONCAT for joining, DATE_ADD with INTERVAL units, DATE_FORMAT for date parts and
 * formatting, and ANSI left and right join clauses. Each method only pastes the caller's text into
 * a template and keeps no state. Column names pass through unchanged and string literals must
 * already be quoted; only fn quotes String arguments itself, and todate quotes bare date-time
 * text. dateadd, datepart and datediff throw a RuntimeException for an unknown unit code.
 */
package com.talromex.eap.jdbc.dialect.impl;

import com.talromex.eap.jdbc.dialect.Dialect;

/**
 * This SQLDialect implements the support for MySQL
 * 
 */
public class MySQLDialect implements Dialect
{

    public MySQLDialect()
    {
    }
    
    @Override
    public String round(String field, int precision)
    {
        return CommonSQLFunction.round(field, precision);
    }

    @Override
    public String rand()
    {
        return "RAND()";
    }

    @Override
    public String concat(String field1, String field2)
    {
        return "CONCAT(" + field1 + "," + field2 + ")";
    }

    /**
     * Each argument is appended with a trailing comma, then the last character is cut, so
     * concat("A","B") gives CONCAT(A,B). The cut assumes at least one argument was appended.
     */
    @Override
    public String concat(Object... args) 
    {
        String s = "CONCAT(";
        for (Object obj : args) {
            s += obj + ",";
        }
        s = s.substring(0, s.length() - 1);
        s += ")";
        return s;
    }

    /**
     * Empty because strings are joined through the CONCAT function here rather than an infix
     * operator.
     */
    @Override
    public String getConcatOp()
    {
        return "";
    }

    /**
     * LOCATE takes the substring first, matching the parameter order, and yields a 1-based
     * position, or 0 when the substring is absent.
     */
    @Override
    public String indexof(String subs, String field)
    {
        return "LOCATE(" + subs + "," + field + ")";
    }

    @Override
    public String substring(String field, int start, int size)
    {
        return "SUBSTRING(" + field + "," + start + "," + size + ")";
    }

    @Override
    public String tolower(String field)
    {
        return "LOWER(" + field + ")";
    }

    @Override
    public String toupper(String field)
    {
        return "UPPER(" + field + ")";
    }

    @Override
    public String ltrim(String field)
    {
        return "LTRIM(" + field + ")";
    }

    @Override
    public String length(String field)
    {
        return "LENGTH(" + field + ")";
    }

    /**
     * Joins the current date and time with a space, which gives a string shaped YYYY-MM-DD
     * HH:MM:SS rather than a DATETIME value.
     */
    @Override
    public String sysdate()
    {
        return "CONCAT(CURDATE(),' ',CURTIME())";
    }

    @Override
    public String dateadd(String field, int num, int type)
    {
        // num is printed as a plain integer inside INTERVAL, so negative values subtract: num=-2
        // with TYPE_MONTH gives DATE_ADD(field, INTERVAL -2 MONTH).
        switch (type)
        {
        case Dialect.TYPE_YEAR: // 年
            return "DATE_ADD(" + field + ", INTERVAL " + num + " YEAR)";
        case Dialect.TYPE_MONTH: // 月
            return "DATE_ADD(" + field + ", INTERVAL " + num + " MONTH)";
        case Dialect.TYPE_DAY: // 日
            return "DATE_ADD(" + field + ", INTERVAL " + num + " DAY)";
        case Dialect.TYPE_HOUR: // 时
            return "DATE_ADD(" + field + ", INTERVAL " + num + " HOUR)";
        case Dialect.TYPE_MINUTE: // 分
            return "DATE_ADD(" + field + ", INTERVAL " + num + " MINUTE)";
        case Dialect.TYPE_SECOND: // 秒
            return "DATE_ADD(" + field + ", INTERVAL " + num + " SECOND)";
        }
        throw new RuntimeException("未定义的日期时间加运算的类型");
    }

    @Override
    public String datepart(String field, int type)
    {
        // DATE_FORMAT returns zero-padded text, so month 5 comes back as '05'. %H is the 24-hour
        // clock, %i minutes and %s seconds.
        switch (type)
        {
        case Dialect.TYPE_YEAR: // 年
            return "DATE_FORMAT(" + field + ", '%Y')";
        case Dialect.TYPE_MONTH: // 月
            return "DATE_FORMAT(" + field + ", '%m')";
        case Dialect.TYPE_DAY: // 日
            return "DATE_FORMAT(" + field + ", '%d')";
        case Dialect.TYPE_HOUR: // 时
            return "DATE_FORMAT(" + field + ", '%H')";
        case Dialect.TYPE_MINUTE: // 分
            return "DATE_FORMAT(" + field + ", '%i')";
        case Dialect.TYPE_SECOND: // 秒
            return "DATE_FORMAT(" + field + ", '%s')";
        }
        throw new RuntimeException("未定义的日期时间截取的类型");
    }

    @Override
    public String datediff(String field1, String field2, int type)
    {
        switch (type)
        {
        case Dialect.TYPE_YEAR: // 年
            // DATEDIFF counts whole days only, so the hour, minute and second cases count seconds
            // with TIMESTAMPDIFF instead.
            return "ROUND(DATEDIFF(" + field1 + "," + field2 + ")/365,2)";
        // Months and years divide a day count by 30 and 365, so a 45-day gap gives
        // ROUND(45/30,2)=1.50 months.
        case Dialect.TYPE_MONTH: // 月
            return "ROUND(DATEDIFF(" + field1 + "," + field2 + ")/30,2)";
        case Dialect.TYPE_DAY: // 日
            return "ROUND(DATEDIFF(" + field1 + "," + field2 + "),2)";
        case Dialect.TYPE_HOUR: // 时
            // field2 comes first in TIMESTAMPDIFF so the sign matches DATEDIFF(field1,field2):
            // field1 5400 seconds after field2 gives 1.50 hours.
            return "ROUND(TIMESTAMPDIFF(SECOND," + field2 + "," + field1 + ")/3600,2)";
        case Dialect.TYPE_MINUTE: // 分
        	return "ROUND(TIMESTAMPDIFF(SECOND," + field2 + "," + field1 + ")/60,2)";
        case Dialect.TYPE_SECOND: // 秒
        	return "ROUND(TIMESTAMPDIFF(SECOND," + field2 + "," + field1 + "),2)";
        }
        throw new RuntimeException("未定义的日期时间相减的差的类型");
    }

    @Override
    public String datetochar(String field, int formatType)
    {
        // The two INT formats drop all separators, and any unrecognised formatType falls back to
        // the full date-time pattern.
        switch (formatType)
        {
        case Dialect.DATE_FORMAT_STANDARD:
            return "DATE_FORMAT(" + field + ", '%Y-%m-%d')";
        case Dialect.DATE_FORMAT_INT:
            return "DATE_FORMAT(" + field + ", '%Y%m%d')";
        case Dialect.TIME_FORMAT_STANDARD:
            return "DATE_FORMAT(" + field + ", '%H:%i:%s')";
        case Dialect.TIME_FORMAT_INT:
            return "DATE_FORMAT(" + field + ", '%H%i%s')";
        default:
            return "DATE_FORMAT(" + field + ", '%Y-%m-%d %H:%i:%s')";
        }
    }

    @Override
    public String inttochar(String field)
    {
        return "CAST(" + field + " AS CHAR)";
    }
    
    /**
     * Text that CommonSQLFunction.isValidDateTime accepts and that lacks a leading quote is
     * wrapped in single quotes, turning it into a string literal before the cast. Anything else,
     * such as a column name, passes through unchanged.
     */
    @Override
    public String todate(String field)
    {
        if (CommonSQLFunction.isValidDateTime(field) && !field.startsWith("'")) {
            field = "'" + field + "'";
        }
        return "CAST(" + field + " AS DATETIME)";
    }
    
    /**
     * Only the ON condition is produced and the join keyword comes from the caller, so ljoin and
     * rjoin differ solely in which field is written first.
     */
    @Override
    public String ljoin(String field1, String field2)
    {
        return "on " + field1 + "=" + field2;
    }
    
    @Override
    public String rjoin(String field1, String field2)
    {
        return "on " + field2 + "=" + field1;
    }
    
    /**
     * Returns a full join clause naming both tables: ljoint("A","B","A.ID","B.ID") gives A left
     * join B on A.ID=B.ID.
     */
    @Override
    public String ljoint(String table1, String table2, String field1, String field2)
    {
        return table1 + " left join " + table2 + " on " + field1 + "=" + field2;
    }
    
    @Override
    public String rjoint(String table1, String table2, String field1, String field2)
    {
        return table1 + " right join " + table2 + " on " + field1 + "=" + field2;
    }

    /**
     * IFNULL yields replace whenever field is NULL.
     */
    @Override
    public String isnull(String field, String replace)
    {
        return "IFNULL(" + field + ", " + replace + ")";
    }
    /**
     * Prints CONCAT(USER_NAME,'(',USER_CODE,')'), which shows that literal arguments must arrive
     * already quoted.
     */
    public static void main(String[] args) {
        MySQLDialect dia = new MySQLDialect();
        System.out.println(dia.concat("USER_NAME","'('", "USER_CODE", "')'"));
    }

	@Override
	public String fn(String name, Object... args) {
		String sConcat = "";
		for (Object v:args) {
			if (v instanceof String) {
				// String arguments are quoted with an embedded quote doubled; a null argument
				// throws on toString.
				sConcat = sConcat + ",'"+ v.toString().replace("'", "''") + "'";
			} else {
				sConcat = sConcat + "," + v.toString();
			}
		}
		// Drops the comma that precedes the first argument: fn("f",1,"x") gives f(1,'x'), and no
		// arguments give f().
		sConcat = sConcat.replaceFirst(",", "");
		return name + "(" + sConcat + ")";
	}

	@Override
	public String fnName(String name, String args) {
		return name + "(" + args + ")";
	}
}
