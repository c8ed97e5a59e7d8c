/*
 * Runs the batch and executor operations of NameParameterTransactionJdbcTemplate inside Spring
 * transactions. Each constructor first lets the superclass set up, then builds a
 * DataSourceTransactionManager on getDataSource() and wraps it in a TransactionTemplate. Every
 * overridden method hands a callback to that template and runs its statements through getJdbc().
 * On any Throwable the callback marks the status rollback-only and rethrows it wrapped in a
 * RuntimeException, so a batch commits or rolls back as a whole.
 */
package com.talromex.eap.jdbc;

import com.talromex.eap.jdbc.aop.NameParameterTransactionJdbcTemplate;
import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.util.StringUtil;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

class NamePamameterTransactionTemplateProxy extends NameParameterTransactionJdbcTemplate {

	private TransactionTemplate transactionTemplate;

	public NamePamameterTransactionTemplateProxy(String module) {
		
		super(module);
		
		setTransactionManager();
		
	}

	public NamePamameterTransactionTemplateProxy(String module, String datasourceName) {
		
		super(module, datasourceName);
		
		setTransactionManager();
		
	}
	
	private void setTransactionManager(){
		// DataSourceTransactionManager binds one connection per DataSource, so statements join
		// this transaction only when getJdbc() uses this same DataSource.
		DataSourceTransactionManager tm = new DataSourceTransactionManager();
		
		tm.setDataSource(getDataSource());
		
		transactionTemplate = new TransactionTemplate();
		
		transactionTemplate.setTransactionManager(tm);
	}

	@Override
	public int[] batchUpdate(final String[] sqls, final Map<String, Object>[] params) {
		
		return (int[]) transactionTemplate.execute(new TransactionCallback() {
			public Object doInTransaction(TransactionStatus transactionStatus) {

				try {

					// Each sqls[i] is paired with params[i], and result[i] gets its update count;
					// a shorter params array throws inside the try and rolls back the whole batch.
					int[] result = new int[sqls.length];

					for (int i = 0; i < sqls.length; i++) {

						ServiceLog.debug(StringUtil.traceSql(sqls[i],
								params[i]));

						result[i] = getJdbc().update(sqls[i], params[i]);
					}

					return result;

				} catch (Throwable t) {

					// The status is marked explicitly, and TransactionTemplate also rolls back
					// when the rethrown RuntimeException leaves the callback.
					transactionStatus.setRollbackOnly();

					throw new RuntimeException(t);
				}
			}
		});
	}

	@Override
	public int[] batchUpdate(final String[] sqls, final List<Map<String, Object>> params) {
		
		return (int[]) transactionTemplate.execute(new TransactionCallback() {
			public Object doInTransaction(TransactionStatus transactionStatus) {

				try {

					int[] result = new int[sqls.length];

					// Same pairing as the array version: params.get(i) supplies the parameters for
					// sqls[i], and a shorter list throws and rolls everything back.
					for (int i = 0; i < sqls.length; i++) {

						ServiceLog.debug(StringUtil.traceSql(sqls[i],
								params.get(i)));

						result[i] = getJdbc().update(sqls[i], params.get(i));
					}

					return result;

				} catch (Throwable t) {

					transactionStatus.setRollbackOnly();

					throw new RuntimeException(t);
				}
			}
		});
	}

	@Override
	public int[] batchUpdate(final String sql, final Map<String, Object>[] params) {
		
		return (int[]) transactionTemplate.execute(new TransactionCallback() {
			public Object doInTransaction(TransactionStatus transactionStatus) {

				try {
					// Each parameter set is only logged here; all of them are then sent as a
					// single JDBC batch of the one sql, with one count per set returned.
					for (int i = 0; i < params.length; i++) {

						ServiceLog.debug(StringUtil.traceSql(sql, params[i]));

					}

					return getJdbc().batchUpdate(sql, params);

				} catch (Throwable t) {

					transactionStatus.setRollbackOnly();

					throw new RuntimeException(t);
				}
			}
		});
	
	}


	/**
	 * 事务语句执行：executor的语句与批量更新在同一事务中提交或回滚
	 */
	@Override
	public Object execute(final TransactionExecutor executor) {
		return transactionTemplate.execute(new TransactionCallback() {
			public Object doInTransaction(TransactionStatus transactionStatus) {
				try {
					// The executor gets the transaction status and the underlying template, and
					// whatever it returns becomes the result of execute.
					return executor.transaction(transactionStatus, getJdbc().getJdbcTemplate());
				} catch (Throwable t) {
					ServiceLog.error("transaction rollback with exception");
					transactionStatus.setRollbackOnly();
					throw new RuntimeException(t);
				}
			}
		});
	}
}
