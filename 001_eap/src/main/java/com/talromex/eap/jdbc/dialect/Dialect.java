package com.talromex.eap.jdbc.dialect;

/**
 * Builds database-specific SQL fragments as strings; callers splice them into statements.
 */
public interface Dialect {
	
	/**
	 * 时间类型进行操作的时间单位：年、月、日、时、分、秒
	 */
	public final static int TYPE_YEAR = 0;
	/**
	 * Time units accepted by dateadd, datepart and datediff; other values make the dialect throw.
	 */
	public final static int TYPE_MONTH= 1;		
	public final static int TYPE_DAY = 2;
	public final static int TYPE_HOUR = 3;
	public final static int TYPE_MINUTE = 4;
	public final static int TYPE_SECOND = 5;
	
	/**
	 * 时间类型转换为字串时格式化的类型
	 */
	public final static int DATE_FORMAT_STANDARD = 0; //仅日期：yyyy-MM-dd
	/**
	 * Format codes for datetochar; codes not handled by a dialect fall back to its default.
	 */
	public final static int DATE_FORMAT_INT		 = 1; //整数：yyyyMMdd
	public final static int TIME_FORMAT_STANDARD = 2; //仅时间：HH:mm:ss
	public final static int TIME_FORMAT_INT		 = 3; //整数：HHmmss
	public final static int DATETIME_FORMAT_STANDARD	 = 4; //全时：yyyy-MM-dd HH:mm:ss
	public final static int DEFINED_FORMAT		 = -1; //自定义
	
	/** 让数值保留特定位数的小数
	 * @param field 数值
	 * @param precision 保留位数
	 * @return 转型后的表达式
	 */
	public String round(String field, int precision);

	public String rand();
	 
	public String concat(String field1, String field2);
	
	public String concat(Object ...fields);
	
	public String getConcatOp();
	
	/**
	 * 找字符串的下标,"ABCD".indexof("C") return 3
	 * @param subs 子字串
	 * @param field 原字符串
	 * @return 返回下标值
	 */
	public String indexof(String subs,String field);
	
	/**
	 * 截取字符串
	 * @param field 原字段名
	 * @param start 起始位置
	 * @param size 字符串长度
	 * @return 返回截取的值
	 */
	public String substring(String field,int start,int size);
	
	public String tolower(String field);

	public String toupper(String field);

	public String ltrim(String field);
	 
	public String length(String field);
	 
	public String sysdate();
	
	public String dateadd(String field, int num, int type);
	
	public String datepart(String field, int type);
	
	public String datediff(String field1, String field2, int type);
	
	public String datetochar(String field, int formatType);

	public String inttochar(String field);

	//字符串转为时间类型
	public String todate(String field);
	
	/**
	 * 连接两个查询表时的左外连接
	 * 
	 * @return 转型为  field(+)=field格式的字串
	 */
	public String ljoin(String field1, String fiedl2);
	
	/**
	 * 连接两个查询表时的右外连接
	 * 
	 * @return 转型为 field=field(+) 格式的字串
	 */
	public String rjoin(String field1, String fiedl2) throws RuntimeException;
	
	public String ljoint(String t1, String t2, String field1, String fiedl2);
	
	public String rjoint(String t1, String t2, String field1, String fiedl2);
	/**
	 * 用一字段值替换另一字段的空值,(strNull可为一个表达式)
	 * @param field 需处理的字段名
	 * @param strNull 需替换的字段名
	 * @return 转型为ISNULL(field, strNull) 格式的字串
	 */
	public String isnull(String field, String strNull);
	
	public String fn(String funName, Object ...vals);
	
	public String fnName(String funName, String vals);
	
}
