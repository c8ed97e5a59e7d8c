/*
 * Work run inside a transaction, given its status and a JdbcTemplate; the returned object is
 * handed back.
 */
package com.talromex.eap.jdbc;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.TransactionStatus;

/**
 * 事务语句执行接口
 */
public interface TransactionExecutor {

	public Object transaction(TransactionStatus transactionStatus,JdbcTemplate jdbc);
	
}
