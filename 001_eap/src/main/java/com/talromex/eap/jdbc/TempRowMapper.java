package com.talromex.eap.jdbc;

/**
 * Default mapper for a stored procedure's result set: each row becomes column label -> value.
 */
public class TempRowMapper extends DefaultRowMapper {

	public TempRowMapper() {
		// The superclass gets null here. All mapping comes from DefaultRowMapper.
		super(null);
	}
}
