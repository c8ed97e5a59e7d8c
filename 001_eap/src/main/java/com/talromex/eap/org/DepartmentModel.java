/*
 * Holds a department's code, name and civil code, read either from a query row keyed by column
 * names or set directly.
 */
package com.talromex.eap.org;

import com.talromex.eap.util.StringUtil;

import java.util.Map;

/**
 * 部门模型
 * 
 *
 */
public class DepartmentModel {
	private String deptCode;
	private String name;
	private String civilCode;

	public DepartmentModel(Map<String, Object> row) {
		this.name = (String) row.get("DEPT_NAME");
		this.deptCode = (String) row.get("DEPT_CODE");
		this.civilCode = StringUtil.toString(row.get("CIVIL_CODE"));
	}

	/**
	 * Leaves civilCode null; only the row constructor sets it.
	 */
	DepartmentModel(String deptCode, String name) {
		this.deptCode = deptCode;
		this.name = name;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public String getName() {
		return name;
	}
	public String getCivilCode() {
		return civilCode;
	}
}
