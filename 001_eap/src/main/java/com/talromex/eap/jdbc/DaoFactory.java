/*
 * Builds data-access helpers on request: JdbcTemplates, stored-procedure wrappers, named-parameter
 * templates, transaction proxies, paging templates and DynamicSQL. Each call creates a new object,
 * and the factory itself holds no state. Most helpers wrap a new EAPDataSource built from a module
 * name and a datasource name, with an empty string standing in for whichever part is not given.
 * The ifUse* methods delegate to DbConnetionMetaData, which reads a datasource's driver type once
 * and caches it.
 */
package com.talromex.eap.jdbc;

import com.talromex.eap.jdbc.aop.NameParameterTransactionJdbcTemplate;
import com.talromex.eap.jdbc.aop.TransactionJdbcTemplate;
import com.talromex.eap.web.RequestContext;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 提供对模块源数据操作的模板接口
 */

public class DaoFactory {
	/**
	 * 取得一个spring的JdbcTemplate对象，用于对公共数据库 VideoWeb进行查询
	 * 
	 * @return spring的JdbcTemplate对象
	 */
	public JdbcTemplate getTemplate() {
		// Passes an empty module with the fixed datasource name "videoweb"; a fresh template and
		// datasource wrapper are built on every call.
		return new SimpleJdbcTemplate(new EAPDataSource("", "videoweb"));
	}

	/**
	 * 取得一个spring的JdbcTemplate对象，用于对指定的数据库进行查询
	 * 
	 * @param module
	 *            模块
	 * @return spring的JdbcTemplate对象
	 */
	public JdbcTemplate getTemplate(String module) {
		// The datasource name is passed as an empty string, not null.
		return new SimpleJdbcTemplate(new EAPDataSource(module, ""));
	}

	/**
	 * 取得一个spring的JdbcTemplate对象，用于在指定的模块和数据源上执行数据查询工作
	 * 
	 * @param module
	 *            模块
	 * @param dsName
	 *            数据源名称
	 * @return SimpleJdbcTemplate
	 */
	public JdbcTemplate getTemplate(String module, String dsName) {
		return new SimpleJdbcTemplate(new EAPDataSource(module, dsName));
	}

	/**
	 * 取得一个SimpleJdbcTemplate对象
	 * 
	 * @param module
	 *            模块
	 * @return SimpleJdbcTemplate对象
	 */
	public SimpleJdbcTemplate getSimpleTemplate(String module) {
		// Same source as getTemplate(module), but typed as SimpleJdbcTemplate, so callers reach
		// its own methods without a cast.
		return new SimpleJdbcTemplate(new EAPDataSource(module, ""));
	}

	/**
	 * 取得一个存储过程对象，用于代理调用存储过程； 存储过程为公共数据库videoweb中的存储过程
	 * 
	 * @return SimpleStoredProcedure
	 */
	public SimpleStoredProcedure getSimpleStoredProcedure() {
		return new SimpleStoredProcedure(new EAPDataSource("", "videoweb"));
	}

	/**
	 * 取得一个存储过程对象，用于代理调用存储过程； 存储过程为指定模块所对应的数据库中的存储过程
	 * 
	 * @param module
	 *            模块
	 * @return SimpleStoredProcedure
	 */
	public SimpleStoredProcedure getSimpleStoredProcedure(String module) {
		return new SimpleStoredProcedure(new EAPDataSource(module, ""));
	}

	/**
	 * 取得一个NamedParameterJdbcTemplate对象，用于代理调用命名参数的SQL
	 * 
	 * @param module
	 *            模块
	 * @return NamedParameterJdbcTemplate
	 */
	public NamedParameterJdbcTemplate getNamedParameterTemplate(String module) {
		// NamedParameterJdbcTemplate has no import here, so it is this package's class rather than
		// Spring's.
		return new NamedParameterJdbcTemplate(new EAPDataSource(module, ""));
	}

	public NamedParameterJdbcTemplate getNamedParameterTemplate(String module, String dsName) {
		return new NamedParameterJdbcTemplate(new EAPDataSource(module, dsName));
	}

	/**
	 * 取得一个JDBC模板，用于代理用于模块数据库事务控制,数据库事务为指定模块下的主数据源
	 * 
	 * @param module
	 *            模块
	 * @return TransactionJdbcTemplate
	 */
	public TransactionJdbcTemplate getTransactionTemplate(String module) throws SQLException {
		// Declares SQLException because the proxy is set up when constructed.
		return new TransactionTemplateProxy(module);
	}

	/**
	 * 取得一个JDBC模板，用于代理用于模块数据库事务控制,数据库事务为指定的数据源
	 * 
	 * @param module
	 *            模块
	 * @param dsName
	 *            数据源名称
	 * @return TransactionJdbcTemplate
	 */
	public TransactionJdbcTemplate getTransactionTemplate(String module, String dsName) throws SQLException {
		return new TransactionTemplateProxy(module, dsName);
	}

	/**
	 * 取得一个JDBC模板，用于代理用于模块数据库事务控制,数据库事务为指定的数据源
	 * 
	 * @param dataSource
	 * @return TransactionJdbcTemplate
	 */
	public TransactionJdbcTemplate getTransactionTemplate(DataSource dataSource) throws SQLException {
		// Uses the caller's DataSource directly, without the EAPDataSource wrapper.
		return new TransactionTemplateProxy(dataSource);
	}

	/**
	 * 取得一个支持命名参数的JDBC模板，用于代理用于模块数据库事务控制,数据库事务为指定模块下的主数据源
	 * 
	 * @param module
	 * @return NameParameterTransactionJdbcTemplate
	 */
	public NameParameterTransactionJdbcTemplate getNameParameterTransactionTemplate(String module) throws SQLException {
		return new NamePamameterTransactionTemplateProxy(module);
	}

	/**
	 * 取得一个支持命名参数的JDBC模板，用于代理用于模块数据库事务控制,数据库事务为指定的数据源
	 * 
	 * @param module
	 * @param dsName
	 * @return NameParameterTransactionJdbcTemplate
	 */
	public NameParameterTransactionJdbcTemplate getNameParameterTransactionTemplate(String module, String dsName)
			throws SQLException {
		return new NamePamameterTransactionTemplateProxy(module, dsName);
	}

	/**
	 * 取得一个JDBC模板，用于代理分页查询
	 * 
	 * @param context
	 *            HTTP的上下文对象
	 * @param countSQL
	 *            计算总记录数的SQL
	 * @return IPageJdbcTemplate对象
	 */
	public IPageJdbcTemplate getPageTemplate(RequestContext context, String countSQL) {
		// With a count SQL the paging template is PageJdbcTemplate; the overload without one
		// returns PageJdbcTemplateUseList.
		return new PageJdbcTemplate(context, countSQL);
	}

	/**
	 * 取得一个JDBC模板，用于代理分页查询
	 * 
	 * @param context
	 *            HTTP的上下文对象
	 * @return IPageJdbcTemplate对象
	 */
	public IPageJdbcTemplate getPageTemplate(RequestContext context) {
		return new PageJdbcTemplateUseList(context);
	}

	public IPageJdbcTemplate getPageTemplate(RequestContext context, String dsName, String countSQL) {
		return new PageJdbcTemplate(context, dsName, countSQL);
	}

	public IPageJdbcTemplate getPageTemplateUseList(RequestContext context, String dsName) {
		return new PageJdbcTemplateUseList(context, dsName);
	}

	public DynamicSQL getDynamicSQL(String module) {
		// DynamicSQL is built from the module alone, so it queries that module's datasource.
		return new DynamicSQL(module);
	}

	public boolean ifUseSqlServer(String module) {
		// A null datasource name resolves to the module's datasource. With an empty module, null
		// uses the default datasource, while "" fails with a RuntimeException.
		return DbConnetionMetaData.useSqlServer(module, null);
	}

	public boolean ifUseSqlServer(String module, String datasourceName) {
		return DbConnetionMetaData.useSqlServer(module, datasourceName);
	}

	public boolean ifUseOracle(String module) {
		return DbConnetionMetaData.useOracle(module, null);
	}

	public boolean ifUseOracle(String module, String datasourceName) {
		return DbConnetionMetaData.useOracle(module, datasourceName);
	}

	public boolean ifUseMySql(String module) {
		return DbConnetionMetaData.useMySql(module, null);
	}

	public boolean ifUseMySql(String module, String datasourceName) {
		return DbConnetionMetaData.useMySql(module, datasourceName);
	}

	public boolean ifUsePostgreSql(String module, String datasourceName) {
		// PostgreSQL is the only database with just the two-argument form.
		return DbConnetionMetaData.usePostgreSql(module, datasourceName);
	}

}
