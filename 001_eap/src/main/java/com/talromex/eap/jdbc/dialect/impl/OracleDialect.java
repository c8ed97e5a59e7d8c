/*
 * Renders the abstract SQL operations as Oracle expression text: || for joining strings, to_char
 * and to_date with explicit masks, day-based date arithmetic, nvl for null replacement and the (+)
 * marker for outer joins. Each method only splices the caller's text into a template and holds no
 * state. Rounding and left trimming delegate to CommonSQLFunction, and todate quotes bare
 * date-time text that helper accepts. dateadd, datepart and datediff throw a RuntimeException for
 * unknown unit codes, while datetochar falls back to the full date-time mask.
 */
package com.talromex.eap.jdbc.dialect.impl;

import com.talromex.eap.jdbc.dialect.Dialect;

/**
 * This SQLDialect implements the support for Oracle
 * 
 */
public class OracleDialect implements Dialect {

    public OracleDialect() {
    }

    @Override
    public String round(String field, int precision) {
        return CommonSQLFunction.round(field, precision);
    }

    /**
     * dbms_random.value(0,1) returns a number from 0 up to, but not including, 1.
     */
    @Override
    public String rand() {
        return "sys.dbms_random.value(0,1)";
    }

    @Override
    public String concat(String field1, String field2) {
        return field1 + "||" + field2;
    }

    /**
     * Starts from the empty literal '' so that every argument can be prefixed with ||:
     * concat("A","B") gives ''||A||B, and no arguments give just ''. Oracle treats '' as NULL,
     * which || ignores.
     */
    @Override
    public String concat(Object... args) 
    {
        String s = "''";
        for (Object obj : args) {
            s += "||" + obj;
        }
        return s;
    }

    @Override
    public String getConcatOp() {
        return "||";
    }

    /**
     * instr searches field for subs, so the two parameters swap places in the output.
     */
    @Override
    public String indexof(String subs, String field) {
        return "instr(" + field + "," + subs + ")";
    }

    @Override
    public String substring(String field, int start, int size) {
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
        return "sysdate";
    }

    @Override
    public String dateadd(String field, int num, int type) {
        // Years are multiplied by 12, so num=2 years gives add_months(field,24). Days, hours,
        // minutes and seconds are fractions of one day, so num=90 minutes gives 90/24/60=0.0625
        // and field+0.0625.
        switch (type) {
        case Dialect.TYPE_YEAR: // 年
            // Years and months are calendar months through add_months; num=3 months gives
            // add_months(field,3).
            return "add_months(" + field + "," + (num * 12) + ")";
        case Dialect.TYPE_MONTH: // 月
            return "add_months(" + field + "," + num + ")";
        case Dialect.TYPE_DAY: // 日
            return field + "+" + (double) num;
        case Dialect.TYPE_HOUR: // 时
            return field + "+" + (num / 24d);
        case Dialect.TYPE_MINUTE: // 分
            return field + "+" + (num / 24d / 60d);
        case Dialect.TYPE_SECOND: // 秒
            return field + "+" + (num / 24d / 3600d);
        }
        throw new RuntimeException("未定义的日期时间加运算的类型");
    }

    @Override
    public String datepart(String field, int type) {
        // The masks hh24, mi and ss are the 24-hour clock, minutes and seconds. Each result is
        // zero-padded text, not a number.
        switch (type) {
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
    public String datediff(String field1, String field2, int type) {
        // Subtracting Oracle dates yields days, which are divided or scaled per unit and rounded
        // to two places: a 36-hour gap gives 1.5 days, 36 hours or 2160 minutes.
        switch (type) {
        case Dialect.TYPE_YEAR: // 年
            return "round((" + field1 + "-" + field2 + ")/365,2)";
        case Dialect.TYPE_MONTH: // 月
            return "round((" + field1 + "-" + field2 + ")/30,2)";
        case Dialect.TYPE_DAY: // 日
            return "round(" + field1 + "-" + field2 + ",2)";
        case Dialect.TYPE_HOUR: // 时
            return "round((" + field1 + "-" + field2 + ")*24,2)";
        case Dialect.TYPE_MINUTE: // 分
            return "round((" + field1 + "-" + field2 + ")*1440,2)";
        case Dialect.TYPE_SECOND: // 秒
            return "round((" + field1 + "-" + field2 + ")*86400,2)";
        }
        throw new RuntimeException("未定义的日期时间相减的差的类型");
    }

    @Override
    public String datetochar(String field, int formatType) {
        // The INT formats drop separators, giving YYYYMMDD or hh24miss digits as text.
        switch (formatType) {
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
    public String inttochar(String field) {
        return "to_char(" + field + ")";
    }

    /**
     * Bare date-time text accepted by CommonSQLFunction.isValidDateTime gets single quotes so
     * to_date receives a literal. Already-quoted text or a column expression passes through as
     * given.
     */
    @Override
    public String todate(String field) {
        if (CommonSQLFunction.isValidDateTime(field) && !field.startsWith("'")) {
            field = "'" + field + "'";
        }
        return "to_date(" + field + ", 'YYYY-MM-DD hh24:mi:ss')";
    }
    
    @Override
    public String ljoin(String field1, String field2)
    {
        return field1 + "=" + field2 + "(+)";
    }
    
    /**
     * The mirror of ljoin: (+) on field1 makes its side optional, so rjoin("A.ID","B.ID") gives
     * A.ID(+)=B.ID.
     */
    @Override
    public String rjoin(String field1, String field2)
    {
        return field1 + "(+)=" + field2;
    }
    
    @Override
    public String ljoint(String table1, String table2, String field1, String field2)
    {
        return table1 + "," + table2 + " where " + field1 + "=" + field2 + "(+)";
    }

    /**
     * Same from-list shape as ljoint with the marker moved to field1, so the result already holds
     * a where clause.
     */
    @Override
    public String rjoint(String table1, String table2, String field1, String field2)
    {
        return table1 + "," + table2 + " where " + field1 + "(+)=" + field2;
    }

    /**
     * nvl yields replace whenever field is NULL.
     */
    @Override
    public String isnull(String field, String replace)
    {
        return "nvl(" + field + ", " + replace + ")";
    }

	@Override
	public String fn(String name, Object... args) {
		String sConcat = "";
		for (Object v:args) {
			if (v instanceof String) {
				// String arguments become quoted literals with embedded quotes doubled; a null
				// argument throws on toString.
				sConcat = sConcat + ",'"+ v.toString().replace("'", "''") + "'";
			} else {
				sConcat = sConcat + "," + v.toString();
			}
		}
		// replaceFirst removes only the comma before the first argument: fn("to_char",5,"x") gives
		// to_char(5,'x'), and no arguments give to_char().
		sConcat = sConcat.replaceFirst(",", "");
		return name + "(" + sConcat + ")";
	}

	@Override
	public String fnName(String name, String args) {
		return name + "(" + args + ")";
	}
	/**
	 * Prints ''||USER_NAME||'('||USER_CODE||')', with the quoted parentheses passed through as
	 * literals.
	 */
	public static void main(String[] args) {
        OracleDialect dia = new OracleDialect();
        System.out.println(dia.concat("USER_NAME","'('", "USER_CODE", "')'"));
    }
}
