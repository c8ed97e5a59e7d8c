package com.talromex.eap.jdbc;

import com.talromex.eap.metadata.SchemaDefinedException;
import com.talromex.eap.metadata.Table;

/**
 * 主键工具类接口
 */
public interface IKeyTool {
	
	/**
	 * The int variants return the smallest key of a block of step keys; step defaults to 1, and
	 * module picks that module's data source.
	 */
	public int getInteger(String table);
	
	public int getInteger(String table, String module);
	
	public int getInteger(String table, int step);
	
	public int getInteger(String table, int step, String module);
	
	/**
	 * 按照表Meta获得主键ID
	 * @param table 表Meta
	 * @return 主键ID
	 * @throws SchemaDefinedException
	 */
	public Object getKey(Table table) throws SchemaDefinedException;
	
	/**
	 * 生成32码的UUID
	 * @return UUID
	 */
	public String getUUID();

	/**
	 * 生成唯一序列ID
	 * @return 序列ID
	 */
	public long getIDGenerator();
}
