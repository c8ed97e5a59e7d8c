package com.talromex.eap.index;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 索引查询条件：分页（页号从1开始）和字段等值条件。
 */
public class Query {

	private int pageNo;
	private int pageSize;
	/**
	 * Field name to accepted values; a row matches when the field equals any of the values, and
	 * every field must match.
	 */
	private Map<String, String[]> equalCriteria = new LinkedHashMap<String, String[]>();

	public Query(int pageNo, int pageSize) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}

	/**
	 * 等值条件：字段取值为values之一；同一字段再次加入时替换原条件
	 */
	public void addEqualCriteria(String field, String[] values) {
		// The array itself is stored, not copied, so changing it later changes the criterion.
		equalCriteria.put(field, values);
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Offset of the first row of the page; page numbers below 1 count as the first page.
	 */
	public int getFirstResult() {
		// Example: pageNo 3 with pageSize 20 gives 40. pageNo 0 or -1 gives 0.
		return pageNo > 1 ? (pageNo - 1) * pageSize : 0;
	}

	public Map<String, String[]> getEqualCriteria() {
		return equalCriteria;
	}
}
