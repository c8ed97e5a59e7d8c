package com.talromex.eap.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a row to column label -> value; a column with a registered IFieldRender takes the
 * render's value instead of the raw one.
 */
public class DefaultRowMapper implements RowMapper<Map<String, Object>> {

	private Map<String, IFieldRender> fieldRenders;

	public DefaultRowMapper(Map<String, IFieldRender> fieldRenders) {
		this.fieldRenders = fieldRenders;
	}

	@Override
	public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
		ResultSetMetaData rmd = rs.getMetaData();
		int count = rmd.getColumnCount();
		// Capacity count * 2 holds count entries at the default 0.75 load factor without a rehash.
		Map<String, Object> map = new LinkedHashMap<String, Object>(count * 2);
		for (int i = 1; i <= count; i++) {
			// The label is the alias when one is given, so renders are keyed by alias.
			String field = rmd.getColumnLabel(i);
			if (fieldRenders != null && fieldRenders.containsKey(field)) {
				// A render replaces getObject for its column. Duplicate labels keep the first
				// position and the last value.
				map.put(field, fieldRenders.get(field).render(field, rs));
			} else {
				map.put(field, rs.getObject(i));
			}
		}
		return map;
	}
}
