/*
 * Builds SQL for tables described in EAP.schema, queues each statement with its parameter array in
 * a per-thread JdbcContext, and runs the whole queue in one batch when commit is called. Most
 * queuing methods look up the Table, build a statement with "?" placeholders, pass it to addSQL,
 * and record the affected row and DaoOperation in the context so that log() can hand them to
 * AuditLogService. Each of these returns this, so calls chain: queue statements, optionally call
 * log, then commit. commit clears the queue whether it succeeds or fails. tableObj,
 * auditLogCommited and operaLogType are plain instance fields shared by all calls, unlike the
 * per-thread context.
 */
package com.talromex.eap.metadata;

import com.talromex.eap.EAP;
import com.talromex.eap.jdbc.NamedParameterUtil;
import com.talromex.eap.jdbc.ParsedSql;
import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.web.SessionContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;

public class DaoProxy extends AbstractDao implements Dao {

	/**
	 * The context is created in the constructor for the constructing thread; clear empties it and
	 * clearThreadLocal removes it.
	 */
	private ThreadLocal<JdbcContext> threadLocal = new ThreadLocal<JdbcContext>();	
	/**
	 * Table of the most recent queued operation, handed to the audit service by log and by a
	 * failed commit; clear sets it to null.
	 */
	private Table tableObj;
	/**
	 * Set by log(); while true, a failing commit also writes an error audit entry. clear resets it
	 * to false.
	 */
	private boolean auditLogCommited = false;
	/**
	 * Audit log type, overwritten by log(); clear does not reset it, so a later log call on the
	 * same proxy must pass its own value.
	 */
	private int operaLogType = OperaLogType.MAINTAIN_OPERA;
	
	public DaoProxy(String datasource) {
		super(datasource);
		threadLocal.set(new JdbcContext());
	}
	
	public DaoProxy(String datasource, String dsName){
		super(datasource, dsName);
		threadLocal.set(new JdbcContext());
	}
	
	@Override
	public Map<String, Object> findById(String table, Object id, String fields){
		// Builds "select <fields> from <table> where <pk> = ?", with fields inserted as given, for
		// example "id, name". It returns an empty immutable map when nothing matches and the first
		// row otherwise.
		tableObj = EAP.schema.get(table);
		StringBuffer sql = new StringBuffer("select ").append(fields).append(" from ").append(table).append(" where ").append(tableObj.getPrimaryKey().getName()).append(" = ?");
		List<Map<String, Object>> list = EAP.jdbc.getTemplate(getDatasource(), getDsName()).queryForList(sql.toString(), new Object[]{id});
		if( list.size() == 0) return Collections.<String, Object>emptyMap();
		return list.get(0);
	}
	
	/**
	 * 基于DAO操作的删除
	 */
	@Override
	public Dao delete(String table, Object primaryKey) throws DataAccessException{

		tableObj = EAP.schema.get(table);
		StringBuffer sql = new StringBuffer("delete from ").append(table).append(" where ").append(tableObj.getPrimaryKey().getName()).append(" = ?");
		// The row is read before the delete is queued, so the audit log can record what is removed;
		// queryForMap throws if no row or more than one matches, and then nothing is queued.
		Map<String, Object> row = getRow(table, primaryKey);
		addSQL(sql.toString(), primaryKey);
		threadLocal.get().setRow(row);
		threadLocal.get().setOperation(DaoOperation.delete);
		
		return this;
	}
	
	/**
	 * 基于DAO操作的批量删除
	 */
	@Override
	public Dao delete(String table, Object[] primaryKeys) throws DataAccessException{

		// Three keys give "in (?,?,?)". The audit row holds only the primary key name mapped to
		// the keys joined with commas, for example "a,b,c", because the deleted rows are not read
		// first.
		tableObj = EAP.schema.get(table);
		StringBuffer sql = new StringBuffer("delete from ").append(table).append(" where ")
			.append( tableObj.getPrimaryKey().getName() ).append(" in (").append(buildQuestionMark(primaryKeys.length)).append(")");
		// The Object[] is passed as the varargs array itself, so each key becomes its own
		// parameter.
		addSQL(sql.toString(), primaryKeys);
		Map<String, Object> row = new HashMap<String, Object>();
		row.put(tableObj.getPrimaryKey().getName(), StringUtils.join(primaryKeys, ','));
		threadLocal.get().setRow(row);
		threadLocal.get().setOperation(DaoOperation.delete);
		return this;
	}

	/**
	 * 构建删除语句中的占位符
	 */
	private String buildQuestionMark(int length){
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			sb.append("?").append(",");
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	
	@Override
	public Dao delete(String table, Map<String, Object> row) throws DataAccessException {

		tableObj = EAP.schema.get(table);
		// "1=1" lets every condition start with " and "; a row with no field of the table is refused,
		// as it would delete every row of the table.
		StringBuffer sql = new StringBuffer("delete from ").append(table).append(" where 1=1 ");
		List<Object> values = new ArrayList<Object>();
		// Conditions come only from the keys returned by getIncludingField, and their values are
		// added in the same order so that each one matches its placeholder.
		String[] keys = getIncludingField(tableObj, row);
		if (keys.length == 0) {
			throw new InvalidDataAccessApiUsageException("No field of " + table + " in the condition");
		}
		for (String key : keys) {
			sql.append(" and ").append(key).append(" = ?");
			values.add(row.get(key));
		}
		addSQL(sql.toString(), values.toArray());
		// The whole caller map, including keys that are not used as conditions, is stored as the
		// audit row.
		threadLocal.get().setRow(row);
		threadLocal.get().setOperation(DaoOperation.delete);
		
		return this;
	}

	@Override
	public Dao insert(String table, Map<String, Object> row) throws DataAccessException, SchemaDefinedException {

		tableObj = EAP.schema.get(table);
		List<Object> values = new ArrayList<Object>();
		
		// A generated key is put into the caller's own map, so the caller can read the new id
		// after the call.
		if(!row.containsKey(tableObj.getPrimaryKey().getName())){
			row.put(tableObj.getPrimaryKey().getName(), EAP.keyTool.getKey(tableObj));
		}
		
		String[] keys = getIncludingField(tableObj, row);
		
		StringBuffer sql = new StringBuffer("insert into ").append(table).append(" ( ");
		for( String key: keys ){
			sql.append(key).append(", ");
			values.add(row.get(key));
		}
		
		// Removes the comma of the trailing ", " and leaves the space. For example, "insert into t
		// ( a, b, " becomes "insert into t ( a, b " before " ) values ( " is appended.
		sql.deleteCharAt(sql.length() - 2);
		sql.append(" ) values ( ");
		
		for( int i = 0; i < keys.length; i++ ){
			sql.append("?, ");
		}
		sql.deleteCharAt(sql.length() - 2);
		sql.append(" ) ");
		
		addSQL(sql.toString(), values.toArray());
		threadLocal.get().setRow(row);
		threadLocal.get().setOperation(DaoOperation.insert);
		
		return this;
	}

	@Override
	public Dao update(String table, Map<String, Object> row) throws DataAccessException {

		tableObj = EAP.schema.get(table);
		List<Object> values = new ArrayList<Object>();
		String[] keys = getIncludingField(tableObj, row);
		
		StringBuffer sql = new StringBuffer("update ").append(table).append(" set ");
		for( String key: keys ){
			sql.append(key + " = ?, ");
			values.add(row.get(key));
		}
		
		// Drops the last comma of the set list. Fields a and b give "set a = ?, b = ? where id =
		// ?".
		sql.deleteCharAt(sql.length() - 2);
		sql.append(" where ").append(tableObj.getPrimaryKey().getName()).append(" = ?");
		// The key value goes last to match the where placeholder, giving parameters [a, b, id].
		values.add(row.get(tableObj.getPrimaryKey().getName()));

		addSQL(sql.toString(), values.toArray());
		threadLocal.get().setRow(row);
		threadLocal.get().setOperation(DaoOperation.update);
		
		return this;
	}
    
	@Override
	public int[] commit() throws SQLException {
		try {
			// Statements and parameter arrays are paired by position, because every adding method
			// appends to both lists together.
			List<Object[]> params = threadLocal.get().getParamList();
			String[] sqls = threadLocal.get().getSqlList().toArray(new String[0]);
			return EAP.jdbc.getTransactionTemplate(getDatasource(), getDsName()).batchUpdate(sqls, params);
		} catch (Exception e){
			if( auditLogCommited ){
				String userCode = SessionContext.getContext().getUserCode();
				AuditLogService.error(userCode, tableObj, threadLocal.get(), "失败", operaLogType);
			}
			ServiceLog.error(e);
			throw new SQLException(e);
		}finally {
			clear();
		}
	}

	@Override
	public Dao addSQL(String sql, Object... parameters) {
		// The varargs array is stored as it is, with no copy made here, so changing it before
		// commit changes the bound values.
		threadLocal.get().getSqlList().add(sql);
		threadLocal.get().getParamList().add(parameters);
		return this;
	}

	@Override
	public Dao addNamedSQL(String sql, Map<String, Object> params, String table,
			DaoOperation operation) {
		// The four-argument form also records params and the operation for auditing. The
		// two-argument form below leaves the context's row, operation and tableObj as they were.
		tableObj = EAP.schema.get(table);
		ParsedSql parsedSql = NamedParameterUtil.prepare(sql);
		threadLocal.get().getSqlList().add(parsedSql.getSql(params));
		threadLocal.get().getParamList().add(parsedSql.getParamters(params));
		threadLocal.get().setRow(params);
		threadLocal.get().setOperation(operation);
		return this;
	}
	

	@Override
	public Dao addNamedSQL(String sql, Map<String, Object> params) {
		ParsedSql parsedSql = NamedParameterUtil.prepare(sql);
		threadLocal.get().getSqlList().add(parsedSql.getSql(params));
		threadLocal.get().getParamList().add(parsedSql.getParamters(params));
		return this;
	}

	public JdbcContext getJdbcContext(){
		return threadLocal.get();
	}
	
	/**
	 * Reads the full current row by primary key. delete and setDeleted use it as the audit image
	 * before they change that row.
	 */
	private Map<String, Object> getRow(String table, Object primaryKey){
		Table t = EAP.schema.get(table);
		String sql = new StringBuilder("select * from ").append( t.getName() )
				.append(" where ").append(t.getPrimaryKey().getName()).append(" = ?").toString();
		return EAP.jdbc.getTemplate(getDatasource(), getDsName()).queryForMap(sql, new Object[]{primaryKey});
	}
	
	/**
	 * Returns every row where each table field in row equals its value, and an empty list when
	 * none match.
	 */
	private List<Map<String, Object>> getRow(String table, Map<String, Object> row){
		Table t = EAP.schema.get(table);
		StringBuffer sql = new StringBuffer();
		sql.append( "select * from ").append( t.getName())
				.append( " where 1=1 ");
		
		String[] keys = getIncludingField(tableObj, row);
		if (keys.length == 0) {
			throw new InvalidDataAccessApiUsageException("No field of " + table + " in the condition");
		}
		List<Object> values = new ArrayList<Object>();
		for (String key : keys) {
			sql.append(" and ").append(key).append(" = ?");
			values.add(row.get(key));
		}
		return EAP.jdbc.getTemplate(getDatasource(), getDsName()).queryForList(sql.toString(), values.toArray());
	}

	@Override
	public Dao setDeleted(String table, Object primaryKey, String statusFieldName, Object status) {
		tableObj = EAP.schema.get(table);
		StringBuffer sql = new StringBuffer("update ").append(table)
				.append(" set ").append(statusFieldName).append(" = ?")
				.append(" where ").append(tableObj.getPrimaryKey().getName()).append(" = ?");
		Map<String, Object> row = getRow(table, primaryKey);
		addSQL(sql.toString(), status, primaryKey);
		threadLocal.get().setRow(row);
		threadLocal.get().setOperation(DaoOperation.delete);
		
		return this;
	}

	@Override
	public Dao setDeleted(String table, Map<String, Object> row, String statusFieldName, Object status) {
		tableObj = EAP.schema.get(table);
		StringBuffer sql = new StringBuffer("update ").append(table)
				.append(" set ").append(statusFieldName).append(" = ?")
				.append(" where 1=1").append(" and ").append(tableObj.getPrimaryKey().getName()).append(" = ?");
		
		// The matching rows are read now, and one update is queued for each row, keyed by its
		// primary key. The context row is overwritten on every pass, so only the last match stays
		// for auditing. If no row matches, nothing is queued.
		for (Map<String, Object> mapRow : getRow(table, row)) {
			addSQL(sql.toString(), status, mapRow.get(tableObj.getPrimaryKey().getName()));
			threadLocal.get().setRow(mapRow);
			threadLocal.get().setOperation(DaoOperation.delete);
		}
		
		return this;
	}

	@Override
	public Dao log(int operaMode){
		// The audit entry is sent at once, before commit. It therefore has to follow the queuing
		// calls it describes, because commit clears the context.
		auditLogCommited = true;
		operaLogType = operaMode;
		//发送审计日志
		String userCode = SessionContext.getContext().getUserCode();
		AuditLogService.log(userCode, tableObj, threadLocal.get(), operaLogType);
		return this;
	}
	
	@Override
	public void clear() {
		threadLocal.get().getSqlList().clear();
		threadLocal.get().getParamList().clear();
		threadLocal.get().setRow(null);
		tableObj = null;
		auditLogCommited = false;
	}

	@Override
	public void clearThreadLocal() {
		threadLocal.remove();;
	}
	
}
