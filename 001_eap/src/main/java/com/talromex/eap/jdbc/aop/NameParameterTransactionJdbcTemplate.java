/*
 * Abstract base that gives named-parameter batch templates a data source built from an application
 * name and an optional data source name. It wraps that data source in one
 * NamedParameterJdbcTemplate created at construction. Subclasses supply the batch methods and
 * reach the shared template and data source through the protected getters, and the constructors
 * set both fields once.
 */
package com.talromex.eap.jdbc.aop;

import com.talromex.eap.jdbc.EAPDataSource;
import com.talromex.eap.jdbc.TransactionExecutor;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public abstract class NameParameterTransactionJdbcTemplate implements INameParameterTransactionTemplate {

    private DataSource dataSource = null;
    private NamedParameterJdbcTemplate jdbc;

    /**
     * 生成实例
     * @param appName
     * @param appDsName
     */
    public NameParameterTransactionJdbcTemplate(String appName, String appDsName) {
        dataSource = new EAPDataSource(appName, appDsName);
        // The template is bound to the same DataSource instance that getDataSource returns.
        jdbc = new NamedParameterJdbcTemplate(this.dataSource);
    }

    /**
     * 生成实例
     * @param appName
     */
    public NameParameterTransactionJdbcTemplate(String appName) {
        dataSource = new EAPDataSource(appName, "");
        jdbc = new NamedParameterJdbcTemplate(this.dataSource);
    }

    /**
     * @return the jdbc
     */
    protected NamedParameterJdbcTemplate getJdbc() {
        return jdbc;
    }

    /**
     * @return the dataSource
     */
    protected DataSource getDataSource() {
        return dataSource;
    }

    //===============数据库操作

    public Object execute(TransactionExecutor action) {
    	return null;
    }
}
