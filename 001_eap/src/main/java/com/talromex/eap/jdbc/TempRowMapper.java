package com.talromex.eap.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * Default mapper for a stored procedure's result set: each row becomes column label -> value.
 */
public class TempRowMapper implements RowMapper<Map<String, Object>> {

	@Override
	public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
		ResultSetMetaData rmd = rs.getMetaData();
		int count = rmd.getColumnCount();
		Map<String, Object> map = new LinkedHashMap<String, Object>(count * 2);
		for (int i = 1; i <= count; i++) {
			map.put(rmd.getColumnLabel(i), rs.getObject(i));
		}
		return map;
	}
}
