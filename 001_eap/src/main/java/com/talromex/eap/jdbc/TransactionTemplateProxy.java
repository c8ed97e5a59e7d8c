/*
 * Runs batch statements and callback work inside a Spring TransactionTemplate whose
 * DataSourceTransactionManager uses the inherited template's data source. Each constructor lets
 * the superclass set up the data source first, then builds the transaction template, since
 * setTransactionManager reads getDataSource(). Every operation logs its SQL and runs it through
 * getJdbc(). On any Throwable it marks the transaction rollback-only and rethrows it wrapped in a
 * RuntimeException; a normal return lets TransactionTemplate commit.
 */
package com.talromex.eap.jdbc;

import com.talromex.eap.jdbc.aop.TransactionJdbcTemplate;
import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.util.StringUtil;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 事务方式CRUD方法实现
 */
class TransactionTemplateProxy extends TransactionJdbcTemplate{
	
	/**
	 * Built once per instance by the constructors and used by every operation.
	 */
	private TransactionTemplate transactionTemplate;
	
	/**
	 * 
	 * 说明：对某个sysid数据源进行设置
	 * @param module 系统ID
	 */
	public TransactionTemplateProxy(String module){
		super(module);
		setTransactionManager();
		
	}
	
	/**
	 * 说明：对某个sysid对应的数据源的某插库进行设置
	 * @param module
	 * @param datasourceName
	 */
	public TransactionTemplateProxy(String module,String datasourceName){
		super(module,datasourceName);
		setTransactionManager();
	}
	/**
	 * 
	 * 说明：设置一个新的数据源
	 * @param dataSource 数据源
	 */
	public TransactionTemplateProxy(DataSource dataSource){
		super(dataSource);
		setTransactionManager();
	}
	
	
	private void setTransactionManager(){
		DataSourceTransactionManager tm = new DataSourceTransactionManager();
		// The manager uses the same data source that the inherited template holds.
		tm.setDataSource(this.getDataSource());
		transactionTemplate=new TransactionTemplate();
		transactionTemplate.setTransactionManager(tm);
	}
	
	private void setTransactionManager(DataSource dataSource){
		DataSourceTransactionManager tm = new DataSourceTransactionManager();
		tm.setDataSource(this.getDataSource());
		transactionTemplate=new TransactionTemplate();
		transactionTemplate.setTransactionManager(tm);
	}
	
	/**
	 * 说明：批量执行SQL
	 * @param sqls
	 * @return
	 */
	@Override
	public int[] batchUpdate(final String[] sqls) {
		// The raw TransactionCallback returns Object, hence the cast; TransactionTemplate's
		// default settings apply, so this joins a transaction already open on the thread or starts
		// one.
		return (int[]) transactionTemplate.execute(new TransactionCallback() {
			public Object doInTransaction(TransactionStatus transactionStatus) {
				try{
					for(int i=0; i<sqls.length; i++){					
						ServiceLog.debug(sqls[i]);
					}
					return getJdbc().batchUpdate(sqls);
				}catch(Throwable t){
					// Marking rollback-only and rethrowing unchecked makes the transaction roll
					// back even when the cause was a checked exception.
					transactionStatus.setRollbackOnly();
					throw new RuntimeException(t);
				}
			}
		});		
    }
	
	/**
	 * 
	 * 说明：批量执行带参数SQL
	 * @param sqls 
	 * @param params  [0] [1]
	 * @return
	 */
	@Override
	public int[] batchUpdate(final String[] sqls, final List<Object[]> params) {
		return (int[]) transactionTemplate.execute(new TransactionCallback() {
			public Object doInTransaction(TransactionStatus transactionStatus) {
				try{
					// Runs one update per statement, pairing sqls[i] with params.get(i), so params
					// needs at least as many entries as sqls; a shortfall throws and rolls back
					// the earlier statements.
					int[] result = new int[sqls.length];
					for(int i=0; i<sqls.length; i++){
						ServiceLog.debug(StringUtil.traceSql(sqls[i], params.get(i)));
                        result[i] = getJdbc().update(sqls[i], params.get(i));
					}
					return result;
				}catch(Throwable t){
					transactionStatus.setRollbackOnly();
					throw new RuntimeException(t);
				}
			}
		});	
	}
	
	
	/**
	 * 
	 * 说明：批量执行带参数SQL
	 * @param sql 
	 * @param params  [{...}]
	 * @return
	 */
	@Override
	public int[] batchUpdate(final String sql,final List<Object[]> params) {
		return (int[]) transactionTemplate.execute(new TransactionCallback() {
			public Object doInTransaction(TransactionStatus transactionStatus) {
				try{
					for(int i=0; i<params.size(); i++){
						ServiceLog.debug(StringUtil.traceSql(sql, params.get(i)));
					}
					// One batch entry per array in params, each bound to the same statement.
					return getJdbc().batchUpdate(sql, params);
				}catch(Throwable t){
					transactionStatus.setRollbackOnly();
					throw new RuntimeException(t);
				}
			}
		});	
	}

	/**
	 * 事务语句执行
	 * @param executor
	 * @return
	 */
	@Override
	public Object execute(final TransactionExecutor executor) {
		return  transactionTemplate.execute(new TransactionCallback() {
			public Object doInTransaction(TransactionStatus transactionStatus) {
				try{
					ServiceLog.debug("transaction begin");
					// Statements join the transaction only when they run on the manager's data
					// source in this thread; the result is logged and returned as is.
					Object result = executor.transaction(transactionStatus,getJdbc());
					ServiceLog.debug("transaction end:"+result);
					return result;
				}catch(Throwable t){
					ServiceLog.error("transaction rollback with exception");
					transactionStatus.setRollbackOnly();
					throw new RuntimeException(t);
				}
			}
		});	
	}	
}
