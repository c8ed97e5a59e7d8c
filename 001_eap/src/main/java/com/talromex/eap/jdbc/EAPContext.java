/*
 * Resolves JDBC connections by data source name for the rest of the package. A static initializer
 * reads the name attribute of each Resource element in EAP_HOME/conf/server.xml into dsList.
 * Outside debug mode it also looks up a JNDI naming context under a prefix chosen by server type
 * and keeps it in defaultContext. getConnection checks a name against dsList before looking it up
 * in that context. When the EAP_DEBUG system property is set, connections are opened directly with
 * DriverManager from group entries in ECLIPSE_HOME/configuration/DBConfig.xml instead.
 */
package com.talromex.eap.jdbc;

import com.talromex.eap.core.app.SystemConfig;
import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.log.ServiceLog;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 获取EAP上下文
 */
public class EAPContext {

	/**
	 * Stays null in debug mode or when the lookup in initDsCache throws; getConnection reads it
	 * only outside debug mode.
	 */
	private static Context defaultContext = null;
	final static String DEFAULT_DATASOURCE_NAME = "videoweb";
	private static final String webServerType = SystemConfig.getWebServerType();
	/**
	 * Holds the names that non-debug getConnection accepts; initDsCache replaces it and
	 * clearDsCache empties it.
	 */
	private static List<String> dsList = new ArrayList<String>();        

	static {
		initDsCache();
	}
	/**
	 * 初始化数据源缓存列表
	 */
	public static void initDsCache(){
		// If EAP_HOME is unset the path becomes "null/conf/server.xml", so getContextDs logs the
		// read failure and returns an empty list.
		String eapHome = System.getProperty("EAP_HOME");                        
		File contextFile = new File(eapHome + "/conf/server.xml");
		dsList = getContextDs(contextFile);

		if (!isDebugMode()) {
			try {
				Context initContext = new InitialContext();
				defaultContext = (Context) initContext
						.lookup(getDSLookupPrefix());
			} catch (NamingException e) {
				ServiceLog.error(e);
			}
		}
	}
	/**
	 * 清除数据源缓存列表
	 */
	public static void clearDsCache(){
		// After this, non-debug getConnection throws NamingException for every name until
		// initDsCache runs again.
		dsList.clear();
	}

	/**
	 * 读取配置文件中所有Resource节点的数据源名称
	 */
	private static List<String> getContextDs(File contextFile) {
		List<String> ret = new ArrayList<String>();
		Document contextDoc = null;

		try {
			contextDoc = parseFile(contextFile);

			Element root = contextDoc.getRootElement();

			// The XPath //Resource matches Resource elements at any depth, and an element with no
			// name attribute adds null to the list.
			List<Element> elements = root.selectNodes("//Resource");

			for (Element element : elements) {
				ret.add(element.attributeValue("name"));
			}
		} catch (Exception e) {
			EapServerLog.log.error(e);
		}

		return ret;
	}

	/**
	 * 解析xml文件
	 */
	private static Document parseFile(File file) throws Exception {
		SAXReader reader = new SAXReader();

		reader.setEncoding("utf-8");

		return reader.read(file);
	}

	/**
	 * 根据指定数据源名称获取数据库链接
	 */
	public static Connection getConnection(String dsName) throws NamingException, SQLException {
		Connection conn = null;
		// Null and empty names both fall back to videoweb.
		if (dsName == null || dsName.equals("")) {
			ServiceLog.info("数据源名称为空，重置为videoweb数据源");
			dsName = DEFAULT_DATASOURCE_NAME;
		}

		if (isDebugMode()) {
			conn = getLocalConnection(dsName);
		} else {
			// The name must be one read from server.xml, and the JNDI lookup is relative to the
			// prefix context found in initDsCache.
			if (dsList.contains(dsName)) {
				DataSource datasource = (DataSource) defaultContext.lookup(dsName);
				conn = datasource.getConnection();
			} else {
				throw new NamingException("容器中不存在对应名称为" + dsName + "的数据源！");
			}
		}
		return conn;
	}

	/**
	 * 获取默认名称的数据库链接
	 */
	static Connection getConnection() throws Exception {
		return getConnection(DEFAULT_DATASOURCE_NAME);
	}

	private static boolean isDebugMode() {
		// Any value, even "false", turns debug mode on, whereas GateDataSource requires exactly
		// "true".
		if (System.getProperty("EAP_DEBUG") != null) {
			return true;
		}
		return false;
	}

	/**
	 * For tomcat or no configured type the prefix is java:/comp/env/, for jboss it is the
	 * EAP_DSURL property, and for any other type it is the empty string.
	 */
	private static String getDSLookupPrefix() {
		if (webServerType == null) {
			return "java:/comp/env/";
		} else if (webServerType.equals("jboss")) {
			return System.getProperty("EAP_DSURL");
		} else if (webServerType.equals("tomcat")) {
			return "java:/comp/env/";
		} else{
			return "";
		}
	}

	private static Connection getLocalConnection(String dsName) throws SQLException {
		try {
			SAXReader reader = new SAXReader();
			String filePath = System.getProperty("ECLIPSE_HOME")
					+ "/configuration/DBConfig.xml";
			File file = new File(filePath);

			if (!file.exists()) {
				throw new SQLException("数据源配置文件[" + filePath + "]不存在！");
			}
			Document document = reader.read(file);
			Element root = document.getRootElement();
			// The first group whose name matches wins; a group with no name attribute throws
			// inside the try and surfaces as an SQLException.
			for (Iterator i = root.elementIterator("group"); i.hasNext();) {
				Element group = (Element) i.next();
				if (group.attribute("name").getValue().equals(dsName)) {
					Class.forName(group.selectSingleNode("DriverClassName")
							.getText());
					return DriverManager.getConnection(group.selectSingleNode(
							"DBUrl").getText(), group.selectSingleNode("UserID")
							.getText(), group.selectSingleNode("Password")
							.getText());

				}
			}
			throw new NamingException("没有找到<group name='" + dsName
					+ "'>配置节点！");
		} catch (Exception e) {
			// Only the message is carried over, so the original exception is not attached as the
			// cause.
			throw new SQLException(e.getMessage());
		}
	}

}
