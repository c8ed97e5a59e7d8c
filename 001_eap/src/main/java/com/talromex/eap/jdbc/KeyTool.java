package com.talromex.eap.jdbc;

import com.talromex.eap.EAP;
import com.talromex.eap.metadata.SchemaDefinedException;
import com.talromex.eap.metadata.Table;
import com.talromex.eap.util.IDGenerator;

import java.util.Map;
import java.util.UUID;

/**
 * 主键工具类
 */
public class KeyTool implements IKeyTool {

	/**
	 * Takes table_name and step and returns the last reserved key in the integer out parameter
	 * nextVal.
	 */
	private static final String SP_GET_NEXTVAL = "SP_GET_NEXTVAL";

	/**
	 * A single generator shared by all KeyTool instances.
	 */
	private static IDGenerator idGenerator = new IDGenerator();

	/**
	 * 获取主键
	 * 
	 * @param table
	 *            表名
	 * @return 主键
	 */
	@Override
	public int getInteger(String table) {
		return getInteger(table, 1);
	}

	/**
	 * 获取指定模块数据源下的主键
	 * 
	 * @param table
	 *            表名
	 * @param module
	 *            模块
	 * @return 主键
	 */
	@Override
	public int getInteger(String table, String module) {
		return getInteger(table, 1, module);
	}

	/**
	 * 获取一定数量主键
	 * 
	 * @param table
	 *            表名
	 * @param step
	 *            数量
	 * @return 最小的主键
	 */
	@Override
	public int getInteger(String table, int step) {

		SimpleStoredProcedure sp = EAP.jdbc.getSimpleStoredProcedure();
		sp.setSql(SP_GET_NEXTVAL);
		sp.setParameter("table_name", table);
		sp.setParameter("step", step);
		sp.setIntegerOutParam("nextVal");
		Map map = sp.execute();
		// nextVal is the last key of the reserved block, so this gives the first: nextVal 110 with
		// step 10 returns 101, reserving 101 to 110.
		return ((Integer) map.get("nextVal")).intValue() - step + 1;

	}

	/**
	 * 获取指定模块数据源下一定数量主键
	 * 
	 * @param table
	 *            表名
	 * @param step
	 *            数量
	 * @param module
	 *            模块
	 * @return 最小的主键
	 */
	@Override
	public int getInteger(String table, int step, String module) {
		SimpleStoredProcedure sp = EAP.jdbc.getSimpleStoredProcedure(module);
		sp.setSql(SP_GET_NEXTVAL);
		sp.setParameter("table_name", table);
		sp.setParameter("step", step);
		sp.setIntegerOutParam("nextVal");
		Map map = sp.execute();
		return ((Integer) map.get("nextVal")).intValue() - step + 1;
	}

	/**
	 * 根据Table的主键生成规则取得主键
	 * 
	 * @param table
	 *            表Meta
	 * @return 主键
	 * @throws SchemaDefinedException
	 */
	@Override
	public Object getKey(Table table) throws SchemaDefinedException {
		String generator = table.getPrimaryKey().getPkGenerator();
		// Compared case-sensitively; only UUID and SP are recognised. SP keys come from the
		// default data source with step 1.
		if (generator.equals("UUID")) {
			return getUUID();
		} else if (generator.equals("SP")) {
			return getInteger(table.getName());
		} else {
			throw new SchemaDefinedException("表 " + table.getName() + " 主键生成器未定义，请检查 Schema.xml 设置");
		}
	}

	/**
	 * 获得UUID,去掉UUID的"-"，得到32位字符串
	 * 
	 * @return UUID 32位字符串
	 */
	@Override
	public String getUUID() {
		// Removing the four hyphens from the 36-character form leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}
	

	@Override
	public long getIDGenerator() {
		return idGenerator.nextId();
	}
}
