package com.talromex.eap.dict;

import com.talromex.eap.jdbc.DaoFactory;
import com.talromex.eap.jdbc.GateDataSource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 系统字典表数据DAO
 */
class SysDictionaryDao {

	/**
	 * 根据KEY CODE获取字典数据项（CODE，NAME，EXT）
	 * 
	 * @param kind
	 *            KEY CODE
	 * @param module
	 * @return 字典数据列表
	 */
	public List<Map<String, Object>> getSysDicDataByKind(String kind, String module) {
		// Columns are aliased to KIND, CODE, NAME and EXT, so callers read those map keys whatever the
		// table columns are called.
		String sql = "select KIND, CODE CODE, INFO NAME , EXT_ATTR EXT from  SYS_DICT_DATA where KIND = ?";
		Object[] param = { kind };
		return new DaoFactory().getTemplate(module).queryForList(sql, param);
	}
	
	/**
	 * Rows are ordered by KIND so that entries of one kind come out together.
	 */
	public List<Map<String, Object>> getAllDictsByModule(String module) {
		String sql = "select KIND,CODE CODE, INFO NAME , EXT_ATTR EXT from  SYS_DICT_DATA order by KIND";
		return new DaoFactory().getTemplate(module).queryForList(sql, new Object[]{});
	}

	/**
	 * 根据KEY CODE获取字典数据项（CODE，NAME，EXT）
	 * 
	 * @param module
	 *            数据表所在数据库模块名
	 * @param tableName
	 *            表名
	 * @param kindColumn
	 *            字典分类字段名
	 * @param codeColumn
	 *            字典码字段名
	 * @param valueColum
	 *            字典值字段名
	 * @param extAttrColumn
	 *            字典扩展值字段名
	 * @param condition
	 *            条件
	 * @return 字典数据列表
	 */
	public List<Map<String, Object>> getDicts(String module, String tableName,
			String kindColumn, String codeColumn,
			String valueColum, String extAttrColumn, String condition) {

		// All arguments are concatenated straight into the SQL. The condition must begin with its
		// own leading space or " where ". An empty condition gives an unfiltered query.
		StringBuffer sb = new StringBuffer("select ");
		sb.append(kindColumn).append(" KIND,").append(codeColumn).append(" CODE, ")
		.append(valueColum).append(" NAME , ").append(extAttrColumn).append(" EXT from  ")
		.append(tableName).append(condition).append(" order by ").append(codeColumn);
		return new DaoFactory().getTemplate(module).queryForList(sb.toString(), new Object[]{});
	}

	/**
	 * Tries the CONSOLE module template first, then a GateDataSource template. If both throw, an
	 * empty list is returned instead of an error.
	 */
	public List<Map<String, Object>> getDicInfo() {
		String sql = "select KIND, CODE KEY_CODE, INFO from SYS_DICT_DATA ";
		try{
			return new DaoFactory().getTemplate(Constants.module.CONSOLE).queryForList(sql);
		}catch(Exception e) {
			try{
				return new JdbcTemplate(new GateDataSource()).queryForList(sql);			
			}catch(Exception ee){
				return Collections.emptyList();
			}
		}	
	}
}
