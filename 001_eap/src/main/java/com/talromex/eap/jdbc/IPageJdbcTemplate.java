package com.talromex.eap.jdbc;

public interface IPageJdbcTemplate {
	
	/**
	 * Each listed field gets render; registering a field again replaces its earlier render.
	 */
	public void addFieldRender(IFieldRender render, String... fields);
	
	/**
	 * 静态SQL语句分页查询，分页参数 sort、pageNo、pageSize 取自请求
	 * 
	 * @param sql 静态SQL如：SELECT * FROM TABLEA [WHERE FIELD=TESTVALUE]
	 * @param dsName 数据源名称
	 * @param params SQL参数
	 * @return 分页封装数据实体
	 */
	public PageQueryResult queryForList(String sql, String dsName, final Object... params);
	
}
