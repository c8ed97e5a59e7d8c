/*
 * Builds Sybase SQL expression fragments as plain strings for the Dialect contract. Each method
 * puts its arguments unescaped into a function call or operator, so callers pass column names or
 * literals that already carry their quotes. Rounding, random numbers and left trim are passed to
 * CommonSQLFunction. Concatenation uses the + operator, and outer joins use the *= and =*
 * operators. The date methods map the Dialect TYPE_* and format constants onto dateadd, datepart,
 * datediff and convert, and throw RuntimeException for an unknown unit. Only fn quotes its
 * arguments; fnName takes an argument list the caller has already built.
 */
package com.talromex.eap.jdbc.dialect.impl;

import com.talromex.eap.jdbc.dialect.Dialect;

/**
 * sybase方言适配的实现
 */
public class SybaseDialect implements Dialect {
	/**
	 * 四舍五入函数
	 */
	@Override
	public String round(String field, int precision) {
		// No Sybase-specific syntax is added; the expression is exactly what CommonSQLFunction
		// builds.
		return CommonSQLFunction.round(field, precision);
	}
	
	/**
	 * 随机数函数
	 * @return 随机数表达式
	 */
	@Override
	public String rand() {
		return CommonSQLFunction.rand();
	}

	/**
	 * 拼接字符串
	 * @param field1
	 * @param field2
	 * @return 返回拼接好的字符串表达式
	 */
	@Override
	public String concat(String field1, String field2) {
		// String.valueOf keeps a null field1 from throwing and writes it as the text null. For
		// example, concat("a", "b") gives a+b.
		return new StringBuilder(String.valueOf(field1)).append("+").append(field2).toString();
		
	}

	@Override
	public String concat(Object... args) {
		// Starts from the empty literal '' and adds +arg for each argument. For example,
		// concat("a", 1) gives ''+a+1, and a call with no arguments gives just ''.
		String s = "''";
		for(Object obj : args){
			// Each argument is written in its toString form, so a String is only a SQL literal if
			// it already holds its quotes.
			s = new StringBuilder(s).append("+").append(obj).toString();
		}
		
		return s;
	}



	/**
	 * 得到sybase数据库的拼接符，即"+"
	 */
	@Override
	public String getConcatOp() {
		// This is the same operator both concat methods insert, so expressions built from it match
		// theirs.
		return "+";				
	}
	
	/**
	 * 判断某一个字符串在某一个字段中的位置
	 * @param subs 要查找的字符串
	 * @param field 字段名,即在哪个字段中找
	 * @return 返回 subs 在 field 中的索引位置, 如果不存在, 则返回 0; 如果存在, 则返回 subs 起始位置的索引,
	 *  以1开始.
	 */
	@Override
	public String indexof(String subs, String field) {
		// The searched-for string comes first and the field second. For example, indexof("'ab'",
		// "name") gives charindex('ab',name).
		return new StringBuilder("charindex(")
					.append(subs)
					.append(",")
					.append(field)
					.append(")")
					.toString();
	}

	/**
	 * 查询某个字符串的子字符串函数
	 * @param field 原字符串
	 * @param start 子字符串开始位置
	 * @param size 子字符串长度
	 * @return 返回子字符截取的表达式
	 */
	@Override
	public String substring(String field, int start, int size) {
		// start and size are written unchanged, so start must already be 1-based as Sybase
		// substring expects. For example, substring("code", 2, 3) gives substring(code,2,3).
		return new StringBuilder("substring(")
					.append(field)
					.append(",")
					.append(start)
					.append(",")
					.append(size)
					.append(")")
					.toString();					
	}

	/**
	 * 字符串转为小写
	 * @param field 字段名称
	 * @return 返回字符串转成小写的表达式
	 */
	@Override
	public String tolower(String field) {
		return new StringBuilder("lower(")
					.append(field)
					.append(")")
					.toString();				
	}

	/**
	 * 字符串转为大写
	 * @param field 字段名称
	 * @return 返回字符串转成大写的表达式
	 */
	@Override
	public String toupper(String field) {
		return new StringBuilder("upper(")
					.append(field)
					.append(")")
					.toString();
	}

	/**
	 * 去掉字符串左边的空格
	 * @param field 字段名称
	 * @return 返回去掉字符传左边空格的表达式
	 */
	@Override
	public String ltrim(String field) {
		// Left trim is taken from CommonSQLFunction, while lower and upper above are written out
		// here.
		return CommonSQLFunction.ltrim(field);
	}

	@Override
	public String length(String field) {
		// datalength counts the bytes of the stored value, not the characters, so multibyte or
		// padded data can give a larger number than a character count.
		return new StringBuilder("datalength(")
					.append(field)
					.append(")")
					.toString();
	}
	
	/**取系统当前时间
	 * @return 当前日期表达式
	 */
	@Override
	public String sysdate(){
		// getdate() is evaluated by the database server when the statement runs, not by this JVM.
		return "getdate()";
	}

	/**
	 * 日期加运算
	 * @param field 日期字段名称
	 * @param num 加数
	 * @param type 加数的单位: 0年,1月,2日,3时,4分,5秒
	 * @return 返回日期增加的表达式
	 */
	@Override
	public String dateadd(String field, int num, int type) {
		// Sybase dateadd takes the unit first and the date last. For example, dateadd("d", 3,
		// Dialect.TYPE_DAY) gives dateadd(day, 3, d), and a negative num moves backwards.
		switch(type) {
		case Dialect.TYPE_YEAR:
			return new StringBuilder("dateadd(year, ")
						.append(num)
						.append(", ")
						.append(field)
						.append(")")
						.toString();
		case Dialect.TYPE_MONTH:
			return new StringBuilder("dateadd(month, ")
						.append(num)
						.append(", ")
						.append(field)
						.append(")")
						.toString();
		case Dialect.TYPE_DAY:
			return new StringBuilder("dateadd(day, ")
						.append(num)
						.append(", ")
						.append(field)
						.append(")")
						.toString();
		case Dialect.TYPE_HOUR:
			return new StringBuilder("dateadd(hour, ")
						.append(num)
						.append(", ")
						.append(field)
						.append(")")
						.toString();
		case Dialect.TYPE_MINUTE:
			return new StringBuilder("dateadd(minute, ")
						.append(num)
						.append(", ")
						.append(field)
						.append(")")
						.toString();
		case Dialect.TYPE_SECOND:
			return new StringBuilder("dateadd(second, ")
						.append(num)
						.append(", ")
						.append(field)
						.append(")")
						.toString();
		default: 
			// Any type other than the six TYPE_* constants fails here instead of producing SQL
			// with an invalid unit.
			throw new RuntimeException("未定义的日期时间加运算的类型");
		}
		
	}

	/**
	 * sql datetime 字段的部分取值函数
	 * @param field 日期字段名称
	 * @param type 取值的单位: 0年,1月,2日,3时,4分,5秒
	 * @return 返回对应的日期截取的表达式
	 */
	@Override
	public String datepart(String field, int type) {
		// For example, datepart("d", Dialect.TYPE_MONTH) gives datepart(month, d).
		switch(type) {
		case Dialect.TYPE_YEAR:
			return new StringBuilder("datepart(year, ")
						.append(field)
						.append(")")
						.toString();
		case Dialect.TYPE_MONTH:
			return new StringBuilder("datepart(month, ")
						.append(field)
						.append(")")
						.toString();
		case Dialect.TYPE_DAY:
			return new StringBuilder("datepart(day, ")
						.append(field)
						.append(")")
						.toString();
		case Dialect.TYPE_HOUR:
			return new StringBuilder("datepart(hour, ")
						.append(field)
						.append(")")
						.toString();
		case Dialect.TYPE_MINUTE:
			return new StringBuilder("datepart(minute, ")
						.append(field)
						.append(")")
						.toString();
		case Dialect.TYPE_SECOND:
			return new StringBuilder("datepart(second, ")
						.append(field)
						.append(")")
						.toString();
		default: 
			throw new RuntimeException("未定义的日期时间字符串截取运算的类型");
		}
			
	}


	/**
	 * 日期时间相减
	 * @param field1 被减数字段名称
	 * @param field2 减数字段名称
	 * @param type 差的单位: 0年,1月,2日,3时,4分,5秒
	 * @return 返回日期差的表达式
	 */
	@Override
	public String datediff(String field1, String field2, int type) {
		// field2 is written before field1 because datediff(unit, start, end) counts from start to
		// end, so the result is field1 minus field2. For example, datediff("a", "b",
		// Dialect.TYPE_DAY) gives datediff(day, b, a), which is positive when a is later.
		switch(type) {
		case Dialect.TYPE_YEAR:
			return new StringBuilder("datediff(year, ")
						.append(field2)
						.append(", ")
						.append(field1)
						.append(")")
						.toString();
		case Dialect.TYPE_MONTH:
			return new StringBuilder("datediff(month, ")
						.append(field2)
						.append(", ")
						.append(field1)
						.append(")")
						.toString();
		case Dialect.TYPE_DAY:
			return new StringBuilder("datediff(day, ")
						.append(field2)
						.append(", ")
						.append(field1)
						.append(")")
						.toString();
		case Dialect.TYPE_HOUR:
			return new StringBuilder("datediff(hour, ")
						.append(field2)
						.append(", ")
						.append(field1)
						.append(")")
						.toString();
		case Dialect.TYPE_MINUTE:
			return new StringBuilder("datediff(minute, ")
						.append(field2)
						.append(", ")
						.append(field1)
						.append(")")
						.toString();
		case Dialect.TYPE_SECOND:
			return new StringBuilder("datediff(second, ")
						.append(field2)
						.append(", ")
						.append(field1)
						.append(")")
						.toString();
		default: 
			// An unknown unit throws here, as in dateadd and datepart.
			throw new RuntimeException("未定义的日期时间相减的差的类型");
		}
		
	}

	/**
	 * 数据库时间转换为字符串函数
	 * @param field 日期字段
	 * @param formatType 格式类型: 0日期,1无横线日期,2时间,3无冒号时间,其他为完整日期时间
	 * @return 返回对应的日期->字符串转换的表达式
	 */
	@Override
	public String datetochar(String field, int formatType) {
		switch(formatType) {
		// Each stuff call overwrites one character with a dash, first at position 5 and then at
		// position 8. These are the two separator positions in the example 2010-11-23.
		case Dialect.DATE_FORMAT_STANDARD:
			//例如2010-11-23
			return new StringBuilder("stuff(stuff(convert(char(10),")
						.append(field)
						.append(",102),5,1,'-'),8,1,'-')")
						.toString();
		case Dialect.DATE_FORMAT_INT:
			//例如20101123
			return new StringBuilder("convert(char(10), ")
						.append(field)
						.append(", 112)")
						.toString();
		case Dialect.TIME_FORMAT_STANDARD:
			//例如14:00:02
			return new StringBuilder("convert(char(10), ")
						.append(field)
						.append(", 108)")
						.toString();
		// Each stuff call with a null replacement deletes one character. For example, 14:00:02
		// loses position 3 and becomes 1400:02, then loses position 5 of that string and becomes
		// 140002.
		case Dialect.TIME_FORMAT_INT:
			//例如140002
			return new StringBuilder("stuff(stuff(convert(char(10),")
						.append(field)
						.append(",108),3,1,null),5,1,null)")
						.toString();
		// Every formatType without its own case lands here, not just one named constant. The
		// result is the standard date expression, then a space, then the time, so field is written
		// into the SQL twice.
		default:
			//例如2010-11-23 14:00:02
			return new StringBuilder("stuff(stuff(convert(char(10),")
						.append(field)
						.append(",102),5,1,'-'),8,1,'-')")
						.append("+' '")
						.append("+convert(varchar(20),")
						.append(field)
						.append(",108)")
						.toString();
		}
			
	}

	/**
	 * 返回int类型的字段转换为字符串类型的表达式
	 * @param field int类型的字段名
	 * @return 返回字符串表达式
	 */
	@Override
	public String inttochar(String field) {
		return new StringBuilder("convert(varchar, ")
					.append(field)
					.append(")")
					.toString();		
	}
	
	/**
	 * 字符串转为日期函数
	 * @param field 字符串字段
	 * @return 返回字符串转成日期的表达式
	 */
	@Override
	public String todate(String field) {
		//为字符串添加引号,例如将2011-01-01 转换为'2011-01-01'
		if(CommonSQLFunction.isValidDateTime(field) && !field.startsWith("'"))
			field = new StringBuilder("'")
						.append(field)
						.append("'")
						.toString();
		// A field that already starts with a quote, or one that CommonSQLFunction.isValidDateTime
		// rejects, reaches convert unchanged.
		return new StringBuilder("convert(datetime, ")
					.append(field)
					.append(")")
					.toString();
	}
	
	/**
	 * 得到此类方言下的左连接表达式
	 * @return 以左连接符 *= 连接两个字段的表达式
	 */
	@Override
	public String ljoin(String field1, String field2){
		// The *= operator belongs in a where clause. For example, ljoin("a.id", "b.id") gives a.id
		// *= b.id, which keeps every row of the left side.
		return new StringBuilder(String.valueOf(field1))
					.append(" *= ")
					.append(field2)
					.toString();
	}

	/**
	 * 得到此类方言下的右连接表达式
	 * @return 以右连接符 =* 连接两个字段的表达式
	 */
	@Override
	public String rjoin(String field1, String field2){
		// For example, rjoin("a.id", "b.id") gives a.id =* b.id, which keeps every row of the
		// right side.
		return new StringBuilder(String.valueOf(field1))
					.append(" =* ")
					.append(field2)
					.toString();
	}

	
	@Override
	public String ljoint(String table1, String table2, String field1, String field2){
		// Writes the table list together with its where keyword, so the result goes straight after
		// from, and further conditions must be joined with and. For example, ljoint("a", "b",
		// "a.id", "b.id") gives a,b where a.id*=b.id.
		return new StringBuilder(String.valueOf(table1))
					.append(",")
					.append(table2)
					.append(" where ")
					.append(field1)
					.append("*=")
					.append(field2)
					.toString();
	}

	
	@Override
	public String rjoint(String table1, String table2, String field1, String field2){
		// This is the same layout as ljoint, with =* so that every row of table2 is kept.
		return new StringBuilder(String.valueOf(table1))
					.append(",")
					.append(table2)
					.append(" where ")
					.append(field1)
					.append("=*")
					.append(field2)
					.toString();
	}

	/**
	 * 当字段为null时，用replace替代
	 * @param field 字段名
	 * @param replace 字段为null时替代的值
	 * @return 返回 SQL 的处理表达式.
	 */
	@Override
	public String isnull(String field, String replace) {
		// For example, isnull("price", "0") gives isnull(price, 0); replace is written unquoted.
		return new StringBuilder("isnull(")
					.append(field)
					.append(", ")
					.append(replace)
					.append(")")
					.toString();
	}

	@Override
	public String fn(String name, Object... args) {
		// String arguments are wrapped in single quotes with embedded quotes doubled, while other
		// types are written with toString, so a null argument throws NullPointerException.
		String sConcat = "";
		// For example, fn("f", "O'K", 5) first builds ,'O''K',5, then the leading comma is
		// dropped, giving dbo.f('O''K',5). With no arguments the result is dbo.f().
		for(Object v: args){
			if(v instanceof String){
				sConcat = new StringBuilder(sConcat).append(",'").append(v.toString().replace("'", "''")).append("'").toString();
			}else{
				sConcat = new StringBuilder(sConcat).append(",").append(v.toString()).toString();
			}
		}
		//去掉第一个","号
		sConcat = sConcat.replaceFirst(",", "");
		// The function name is qualified with the dbo owner.
		return new StringBuilder("dbo.").append(name).append("(").append(sConcat).append(")").toString();
	}

	@Override
	public String fnName(String name, String args) {
		// Unlike fn, args is inserted exactly as given, so the caller must quote each value and
		// separate the values with commas.
		return new StringBuilder("dbo.").append(name).append("(").append(args).append(")").toString();
	}
	
}
