/*
 * Abstract base for positional-parameter transaction templates. It holds one DataSource, either
 * passed in directly or built as an EAPDataSource from application and data source names, and one
 * JdbcTemplate bound to it at construction. Subclasses implement the batch updates declared by
 * ITransactionTemplate and use the protected getters to reach the shared template and data source.
 */
package com.talromex.eap.jdbc.aop;

import com.talromex.eap.jdbc.EAPDataSource;
import com.talromex.eap.jdbc.TransactionExecutor;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public abstract class TransactionJdbcTemplate implements ITransactionTemplate {

    private DataSource dataSource = null;
    private JdbcTemplate jdbc;

    /**
     * 生成实例
     */
    public TransactionJdbcTemplate(DataSource dataSource) {
        this.dataSource = dataSource;
        jdbc = new JdbcTemplate();
        // The template is created empty and then given the data source, so it must be bound here
        // before any statement runs through getJdbc.
        jdbc.setDataSource(this.dataSource);
    }

    /**
     * 生成实例
     * @param appName
     * @param appDsName
     */
    public TransactionJdbcTemplate(String appName, String appDsName) {
        this.dataSource = new EAPDataSource(appName, appDsName);
        jdbc = new JdbcTemplate();
        jdbc.setDataSource(this.dataSource);
    }

    /**
     * 生成实例
     * @param appName
     */
    public TransactionJdbcTemplate(String appName) {
        this.dataSource = new EAPDataSource(appName, "");
        jdbc = new JdbcTemplate();
        jdbc.setDataSource(this.dataSource);
    }

    /**
     * @return the jdbc
     */
    protected JdbcTemplate getJdbc() {
        return jdbc;
    }

    /**
     * @return the dataSource
     */
    protected DataSource getDataSource() {
        return dataSource;
    }

    //===============数据库操作

    @Override
    public Object execute(TransactionExecutor action) {
    	return null;
    }
}
