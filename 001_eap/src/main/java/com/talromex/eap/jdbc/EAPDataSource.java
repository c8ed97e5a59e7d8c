/*
 * Adapts EAPContext to javax.sql.DataSource so that JDBC templates can use it. Each getConnection
 * call works out a data source name from the module and name given to the constructor, then asks
 * EAPContext for a connection. The log writer and login timeout are only stored and returned.
 */
package com.talromex.eap.jdbc;

import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.log.ServiceLog;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class EAPDataSource implements DataSource {
	PrintWriter printer = null;

	private int loginTimeout;

	private String module = "";

	private String datasourceName = "";

	public EAPDataSource(String datasourceName) {
		this.datasourceName = datasourceName;
	}

	public EAPDataSource(String module,String datasourceName) {
		this.module = module;
		this.datasourceName = datasourceName;
	}

	@Override
	public Connection getConnection() throws SQLException {

		try {
			String dsName = null;
			// With no module the explicit name is used as it is; a null name then reaches
			// EAPContext, which turns it into videoweb. With a module, AppHandle resolves the
			// module's default data source, or its mapping of the given name.
			if (module == null || module.equals("")) {
				if ("".equals(datasourceName))
					throw new SQLException("没有获取到连接，因为模块和数据源都为空！");
				else
					dsName = datasourceName;
			} else {
				if (datasourceName == null || datasourceName.equals(""))
					dsName = AppHandle.getHandle(module).getDatasourceName();
				else
					dsName = AppHandle.getHandle(module).getDatasourceName(
							datasourceName);
			}
			return EAPContext.getConnection(dsName);
		} catch (Exception e) {
			ServiceLog.error(e.getMessage(), e);
			throw new SQLException(e);
		}
	}

	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {

		// Username and password are ignored, and the connection comes from the resolved data
		// source.
		return getConnection();
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {

		if (printer == null) {
			printer = new PrintWriter(System.out);
		}
		return printer;
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return loginTimeout;
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		this.printer = out;
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		this.loginTimeout = seconds;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return null;
	}

}
