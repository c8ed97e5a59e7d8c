/*
 * Reads entries from SYS_DICT_DATA through the template of the given module's data source. INFO
 * and EXT_ATTR are aliased so each row map has the keys CODE, NAME and EXT.
 */
package com.talromex.eap.tag.service;

import com.talromex.eap.jdbc.DaoFactory;

import java.util.List;
import java.util.Map;

public class SysDictionaryDao {
	
	public List<Map<String, Object>> getSysDicDataByKind(String kind, String module) {
		String sql = "select CODE CODE, INFO NAME , EXT_ATTR EXT from  SYS_DICT_DATA where KIND = ?";
		// The kind is bound as a parameter, not joined into the SQL.
		Object[] param = {kind};
		
		DaoFactory df = new DaoFactory();
		return df.getTemplate(module).queryForList(sql, param);
	}
	
	public List<Map<String, Object>> getAllDictsByModule(String module) {		
		// The full listing also returns KIND and is ordered by it, so the entries of one kind come
		// together.
		String sql = "select KIND,CODE CODE, INFO NAME , EXT_ATTR EXT from  SYS_DICT_DATA order by KIND";		
		DaoFactory df = new DaoFactory();
		return df.getTemplate(module).queryForList(sql, new Object[]{});
	}

}
