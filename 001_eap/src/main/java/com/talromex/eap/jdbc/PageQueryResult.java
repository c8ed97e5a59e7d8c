package com.talromex.eap.jdbc;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.Map;

import org.json.JSONPropertyName;

/**
 * 分页查询结果：总记录数和当前页数据。
 * Serialised for ligerUI grids as {"Total":n,"Rows":[...]} (org.json for /rest/v6 and /rest/ui,
 * fastjson for /rest/rc).
 */
public class PageQueryResult {

	private long total;

	private List<Map<String, Object>> rows;

	/**
	 * total counts all matching rows across pages, not rows.size(). rows is stored as given.
	 */
	public PageQueryResult(long total, List<Map<String, Object>> rows) {
		this.total = total;
		this.rows = rows;
	}

	/**
	 * 总记录数
	 */
	@JSONPropertyName("Total")
	@JSONField(name = "Total")
	public long getTotal() {
		return total;
	}

	/**
	 * 当前页数据
	 */
	@JSONPropertyName("Rows")
	@JSONField(name = "Rows")
	public List<Map<String, Object>> getRows() {
		return rows;
	}
}
