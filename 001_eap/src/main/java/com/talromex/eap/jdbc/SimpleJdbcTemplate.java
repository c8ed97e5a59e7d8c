/*
 * Extends JdbcTemplate but sends each call to an inner JdbcTemplate on the same data source with a
 * query timeout. Every traced statement is logged under a new sequence id before it runs, and the
 * elapsed milliseconds are logged after. Helpers expand an IN list for deletes, batch one value
 * per row, find the lowest free id, fetch one row or test for rows. traceSql and traceUsetime pass
 * the id and start time through the seq and usetime fields, so calls on one instance must not
 * overlap.
 */
package com.talromex.eap.jdbc;

import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.util.StringUtil;
import com.talromex.eap.web.SequenceGenerator;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class SimpleJdbcTemplate extends JdbcTemplate {
	
	//默认查询超时时长 
	public static int QUERY_TIMEOUT=3000;
	
	private String seq;
	private long usetime;
	private JdbcTemplate jdbc;

	public SimpleJdbcTemplate(EAPDataSource dataSource) {
		super(dataSource);
		// Overridden methods run on this inner template, so settings made on the superclass
		// instance do not reach them.
		jdbc = new JdbcTemplate(dataSource);
		jdbc.setQueryTimeout(QUERY_TIMEOUT);
	}

	/**
	 * 执行SQL，封装成List<Map>返回
	 */
	@Override
	public List<Map<String, Object>> queryForList(String sql) {
		traceSql(sql);
		List<Map<String, Object>> list = jdbc.queryForList(sql);
		traceUsetime();
		return list;
	}

	/**
	 * 执行SQL，封装成List<Map>返回
	 */
	@Override
	public List<Map<String, Object>> queryForList(String sql, Object... args) {
		traceSql(sql, args);
		List<Map<String, Object>> list = jdbc.queryForList(sql, args);
		traceUsetime();
		return list;
	}

	/**
	 * 执行SQL，返回int型结果
	 */
	public int queryForInt(String sql, Object ...args){
		traceSql(sql,args);		
		// Fails with EmptyResultDataAccessException when no row comes back, and unboxing a null
		// column value throws NullPointerException.
		int ret= jdbc.queryForObject(sql, Integer.class, args);
		traceUsetime();
		return ret;
	}
	
	/**
	 * 执行SQL，只限于返回只有一行的结果，封装成Map返回
	 */
	@Override
	public Map<String, Object> queryForMap(String sql, Object... args) {
		traceSql(sql, args);
		Map<String, Object> map = jdbc.queryForMap(sql, args);
		traceUsetime();
		return map;
	}

	/**
	 * 执行SQL，封装成List<Map>返回
	 */
	@Override
	public List<Map<String, Object>> query(String sql, Object[] args, RowMapper mapper) {
		traceSql(sql, args);
		List<Map<String, Object>> list = jdbc.query(sql, args, mapper);
		traceUsetime();
		return list;
	}

	/**
	 * 执行SQL
	 */
	@Override
	public int update(String sql, Object... args) {
		traceSql(sql, args);
		int ret = jdbc.update(sql, args);
		traceUsetime();
		return ret;
	}

	/**
	 * 批量删除
	 * 
	 * @param sql
	 * @param args
	 * @return
	 */
	public int batchDelete(String sql, Object... args) {
		if (args.length == 0)
			return 0;
		String mark = "";
		boolean argsAsGiven = true;
		Object[] objs = null;
		// A single String argument is split on commas, so "1,2,3" becomes three String values and
		// the mark "(?,?,?)"; any other input uses the arguments as given, one ? each.
		if (args.length == 1 && args[0] instanceof String) {
			argsAsGiven = false;
			String[] infos = String.valueOf(args[0]).split(",");
			int len = infos.length;
			objs = new Object[len];
			mark = generateMark(len);
			for (int i = 0; i < len; i++) {
				objs[i] = infos[i];
			}
		}
		if (argsAsGiven) {
			mark = generateMark(args.length);
		}
		// Everything from the first ? on is replaced, so "delete from t where id in ?" becomes
		// "delete from t where id in  (?,?,?)".
		sql = replaceMark(sql, mark);
		if (argsAsGiven) {
			traceSql(sql, args);
			return jdbc.update(sql, args);
		} else {
			traceSql(sql, objs);
			return jdbc.update(sql, objs);
		}
	}

	/**
	 * 批量更新
	 * 
	 * @param sql
	 * @param args
	 * @return
	 */
	public int[] batchUpdate(String sql, final Object... args) {
		traceSql(sql, args);
		// Each batch entry binds args[i] to the first placeholder only, so the SQL must take
		// exactly one parameter and the batch size equals args.length.
		int[] ret = jdbc.batchUpdate(sql, new BatchPreparedStatementSetter() {
			public int getBatchSize() {
				return args.length;
			}

			public void setValues(PreparedStatement pstmt, int i) throws SQLException {
				pstmt.setObject(1, args[i]);
			}
		});
		traceUsetime();
		return ret;
	}

	/**
	 * 获取指定表中序列号的最小下一个可用ID
	 * 
	 * @param tableName
	 *            表名
	 * @return 最小可用ID
	 */
	public int getNextPKID(String tableName) {
		return getNextPKID(tableName, "ID");
	}

	/**
	 * 
	 * @param tableName 表名
	 * @param col 主键
	 * @return
	 */
	public int getNextPKID(String tableName, String col) {
		// Takes every id plus one that is not itself an id and returns the smallest; ids 1, 2 and
		// 5 give candidates 2, 3 and 6, of which 3 and 6 are free, so 3. Gaps below the lowest id
		// are not found, so ids 3 and 4 give 5.
		Integer nextPKID = jdbc.queryForObject(" select min(new_id) from ( select new_id from ( select " + col
				+ "+1 new_id" + " from " + tableName + " ) t1 where not exists (" + " select 1 from " + tableName
				+ " t2 where t2." + col + " =t1.new_id ) ) t", Integer.class);
		// An empty table makes min return null, which gives 1.
		if (nextPKID != null && nextPKID != 0)
			return nextPKID;
		else
			return 1;
	}

	/**
	 * 执行SQL查询返回一行记录结果
	 * 
	 * @param sql
	 * @param args
	 * @return
	 */
	public Map<String, Object> getSingleMapRow(String sql, Object... args) {
		try {
			traceSql(sql, args);
			// Caps the query at one row so queryForMap does not fail on several; 0 lifts the limit
			// again, both on success and when no row is found.
			jdbc.setMaxRows(1);
			Map<String, Object> result = jdbc.queryForMap(sql, args);
			jdbc.setMaxRows(0);
			traceUsetime();
			return result;
		} catch (EmptyResultDataAccessException e) {
			jdbc.setMaxRows(0);
			// No matching row gives null rather than an exception.
			return null;
		}
	}

	/**
	 * 查询判断是否存在
	 * 
	 * @param sql
	 * @param args
	 * @return
	 */
	public boolean isQueryExist(String sql, Object... args) {
		// Fetches every matching row just to test for any, and is not logged.
		List<Map<String, Object>> list = jdbc.queryForList(sql, args);
		if (list != null && list.size() != 0) {
			return true;
		}
		return false;
	}

	/**
	 * 输出SQL日志
	 */
	private void traceSql(String sql, Object... args) {
		seq = SequenceGenerator.get("SQL");
		usetime = System.currentTimeMillis();
		ServiceLog.debug(seq + ", " + StringUtil.traceSql(sql, args));
	}

	/**
	 * 输出SQL执行所用时间
	 */
	private void traceUsetime() {
		ServiceLog.debug(seq + ", use time: " + (System.currentTimeMillis() - usetime));
	}

	/**
	 * Builds one ? per value inside parentheses, so 3 gives "(?,?,?)".
	 */
	private String generateMark(int len) {
		String mark = "(";
		for (int i = 0; i < len; i++) {
			if (i != len - 1)
				mark = mark + "?,";
			else
				mark = mark + "?)";
		}
		return mark;
	}

	private String replaceMark(String sql, String mark) {
		// If the SQL has no ?, firstMark stays 0 and the whole statement is replaced by the marks.
		int firstMark = 0;
		for (int i = 0; i < sql.length(); i++) {
			if (sql.charAt(i) == '?') {
				firstMark = i;
				break;
			}
		}
		sql = sql.substring(0, firstMark) + " " + mark;
		return sql;
	}
}
