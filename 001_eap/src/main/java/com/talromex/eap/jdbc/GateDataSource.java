/*
 * Provides a DataSource that looks up one name directly, with no module mapping, and defaults to
 * videoweb. In normal mode it resolves java:/comp/env/<name> through an InitialContext that the
 * static initializer creates once and all instances share. When the EAP_DEBUG property equals
 * "true", it opens a DriverManager connection instead. That connection uses the driverClassName,
 * url, username and password attributes of the matching Resource element in
 * EAP_HOME/conf/context.xml.
 */
package com.talromex.eap.jdbc;

import com.talromex.eap.log.ServiceLog;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/*
 * 不区分模块的数据源，直接按数据源名称查找，默认使用videoweb这个数据源
 */
public class GateDataSource implements DataSource{
	/**
	 * Stays null if the InitialContext constructor throws; the error is logged, and later
	 * non-debug getConnection calls fail with a wrapped exception.
	 */
	private static Context defaultContext = null;
	static {
		try {
			defaultContext = new InitialContext();
		} catch (NamingException e) {
			ServiceLog.error("GateDataSource初始化异常", e);
		}
	}

	private PrintWriter printer = null;

	private int loginTimeout;

	private String datasourceName = "videoweb";

	public GateDataSource(){
		
	}
	
	public GateDataSource(String dsName) {
		this.datasourceName = dsName;
	}

	@Override
	public Connection getConnection() throws SQLException {
		try {
			// Only the exact string "true" selects local mode, so EAP_DEBUG=1 still uses JNDI here
			// while EAPContext treats it as debug mode.
			if("true".equals(System.getProperty("EAP_DEBUG"))){
				return getLocalConnection(datasourceName);
			} else {
				 return ((DataSource) defaultContext.lookup("java:/comp/env/" + datasourceName)).getConnection();
			}
		} catch (Exception e) {
			// Naming, driver and lookup failures all surface as an SQLException with the original
			// as cause.
			throw new SQLException(e);
		}
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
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

	@SuppressWarnings("unchecked")
	private static Connection getLocalConnection(String dsName) throws SQLException {
		try {
			SAXReader reader = new SAXReader();
			String filePath = System.getProperty("EAP_HOME") + "/conf/context.xml";
			File file = new File(filePath);

			if (!file.exists()) {
				throw new SQLException("[" + filePath + "] doesn't exist");
			}
			Document document = reader.read(file);
			Element root = document.getRootElement();
			// Only direct children of the root named Resource are searched, unlike the //Resource
			// query in EAPContext, and the first matching name wins.
			for (Iterator i = root.elementIterator("Resource"); i.hasNext();) {
				Element resource = (Element) i.next();
				if (resource.attribute("name").getValue().equals(dsName)) {
					Class.forName(resource.attribute("driverClassName").getValue());
					return DriverManager.getConnection(resource.attribute("url").getValue(), resource.attribute("username").getValue(), resource.attribute("password").getValue());
				}
			}
			// Thrown inside the try, so the catch turns it into an SQLException that keeps this
			// message.
			throw new NamingException("<Resource name='" + dsName + "'> doesn't exist");
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
	}
	
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return null;
	}

}
