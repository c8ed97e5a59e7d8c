/*
 * Reads departments from SYS_DEPT through a new DaoFactory per call; the two list methods take the
 * first row as the root map and place the remaining rows under its "children" key.
 */
package com.talromex.eap.org;

import com.talromex.eap.jdbc.DaoFactory;
import com.talromex.eap.util.StringUtil;

import java.util.List;
import java.util.Map;

/**
 * 部门Provider
 * 
 *
 */

public class Departments implements IDepartment {
	public Map<String, Object> findAll() {
		String sql = "select * from SYS_DEPT order by DEPT_CODE";
		DaoFactory dao = new DaoFactory();
		List<Map<String, Object>> result = dao.getTemplate().queryForList(sql);
		// An empty result makes get(0) throw IndexOutOfBoundsException.
		Map<String, Object> root = result.get(0);
		result.remove(0);
		root.put("children", result);
		return root;
	}

	public Map<String, Object> findByPosition(String parentCode, int positionCode) {
		String sql = "select DEPT_CODE, DEPT_NAME, NAME_PY from SYS_DEPT where DEPT_CODE = ? "
				+ "union (select DEPT_CODE, DEPT_NAME, NAME_PY from SYS_DEPT "
				+ "where DEPT_CODE like ? and POSITION_ID = ? order by SORT_IDX)";
		DaoFactory dao = new DaoFactory();
		// For parentCode "32" the pattern "32%" matches codes starting with 32 whose POSITION_ID
		// equals positionCode; the first returned row is taken as the parent.
		List<Map<String, Object>> result = dao.getTemplate().queryForList(sql, parentCode, parentCode + "%",
				positionCode);
		Map<String, Object> root = result.get(0);
		StringUtil.trimNull(root);
		result.remove(0);
		root.put("children", StringUtil.trimNull(result));
		return root;
	}

	@Override
	public DepartmentModel findByCode(String code) {
		String sql = "select d.DEPT_CODE, d.DEPT_NAME, d.DEPT_SORT,d.EMAIL, d.MOBILE, d.PHONE, d.POSTCODE, d.LINKMAN, d.ADDRESS, d.CIVIL_CODE, d.LEADER from SYS_DEPT d where d.DEPT_CODE = ?";
		DaoFactory dao = new DaoFactory();
		// Only DEPT_NAME, DEPT_CODE and CIVIL_CODE of the selected columns reach the model.
		Map<String, Object> row = dao.getTemplate().queryForMap(sql, code);
		return new DepartmentModel(row);
	}
}
