/*
 * Wraps Spring's NamedParameterJdbcTemplate so that each query or update is logged with its bound
 * parameters and elapsed time. Every public operation first calls traceSql, which takes a new SQL
 * sequence id and a start time. It then makes the Spring call and finally calls traceUsetime,
 * which logs the same id with the milliseconds taken.
 */
package com.talromex.eap.jdbc;

import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.web.SequenceGenerator;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class NamedParameterJdbcTemplate {
	
	/**
	 * traceSql sets these and traceUsetime reads them within the same call.
	 */
	private String seq;
	private long usetime;
	
	private org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate jdbc;

	public NamedParameterJdbcTemplate(DataSource dataSource) {
		jdbc = new org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate(dataSource);
	}

	public List<Map<String, Object>> queryForList(String sql, Map<String, ?> args) {
		traceSql(sql, args);
		List<Map<String, Object>> list=jdbc.queryForList(sql, args);
		traceUsetime();
		
		return list;		
	}
	
	public int queryForInt(String sql, Map<String, ?> args) {
		traceSql(sql, args);
		// Spring throws if the query does not return exactly one row, and when a call throws,
		// traceUsetime is skipped, so no elapsed time is logged.
		int ret=jdbc.queryForObject(sql, args, Integer.class);
		traceUsetime();
		
		return ret;
	}
	
	public Map<String, Object> queryForMap(String sql, Map<String, ?> args) {
		traceSql(sql, args);
		Map<String, Object> map=jdbc.queryForMap(sql, args);
		traceUsetime();
		
		return map;
	}

	public int update(String sql, Map<String,?> args) {
		traceSql(sql, args);
		int ret=jdbc.update(sql, args);
		traceUsetime();
		
		return ret;
	}
	
	private void traceSql(String sql, Map<String, ?> args){
		seq = SequenceGenerator.get("SQL");
		usetime=System.currentTimeMillis();
		ServiceLog.debug(seq + ", " + NamedParameterUtil.getTraceSql(sql, args));
	}
	
	private void traceUsetime(){
		ServiceLog.debug(seq + ", use time: " + (System.currentTimeMillis() - usetime));
	}

	/**
	 * @return the jdbc
	 */
	public org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate getJdbc() {
		return jdbc;
	}
	
}
