/*
 * Lookups of departments: the whole list, one by code, or children filtered by position.
 */
package com.talromex.eap.org;

import java.util.Map;

/**
 * 部门Provider接口
 * 
 */
public interface IDepartment {
	Map<String, Object> findAll();

	DepartmentModel findByCode(String code);

	Map<String, Object> findByPosition(String parentCode, int position);
}
