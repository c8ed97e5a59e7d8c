/*
 * Keeps one configuration handle per application name, created lazily and cached in a static
 * table. Creating a handle first reads key/value params from the application's own XML file under
 * EAP_HOME, then its datasource names from the shared openEAPConfig.xml, both under one lock. A
 * separate static set records which modules are deployed; the one-argument getProperty consults
 * it, while the two-argument form and the datasource lookups do not. removeHandle drops a cached
 * handle, so the next getHandle rereads both files.
 */
package com.talromex.eap.core.app;

import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.util.StringUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * <p>
 * AppHandle Class.
 * </p>
 */
public class AppHandle {
	private static final String DEFAULT_APP_DS_NAME = "videoweb";
	/**
	 * Resolved at class load; SystemConfig.getEAPHome exits the JVM when the EAP_HOME system
	 * property is empty.
	 */
	private static String EAP_CONFIGFILE_NAME = SystemConfig.getEAPHome()
			+ "/eapserver/config/openEAPConfig.xml";

	private static Object syncObj = new Object();
	private static Hashtable<String, AppHandle> appHandles = new Hashtable<String, AppHandle>(
			50);

	/**
	 * Filled and emptied by setDeployed and setUndeployed; membership gates only the one-argument
	 * getProperty.
	 */
	private static Set<String> deployedModules = new HashSet<String>();

	private String appName;
	private String configFileName;
	private Properties items = null;
	private Properties appds = new Properties();

	private AppHandle(final String appName) {
		this.appName = appName;
		this.configFileName = new StringBuilder(String.valueOf(SystemConfig.getEAPHome()))
				.append("/eapserver/config/application/").append(appName)
				.append(".xml").toString();
	}

	public static void setDeployed(final String appName) {
		deployedModules.add(appName);
		ServiceLog.info(new StringBuilder("<<< ").append(appName).append(" context initialized >>>").toString());
	}

	public static void setUndeployed(final String appName) {
		deployedModules.remove(appName);
		ServiceLog.info(new StringBuilder("<<< ").append(appName).append(" context destroyed >>>").toString());
	}

	public static boolean exists(final String appName) {
		return deployedModules.contains(appName);
	}

	/**
	 * 获得应用实例
	 * 
	 * @param appName
	 * @return
	 */
	public static AppHandle getHandle(final String appName) {
		if (StringUtil.isNull(appName)) {
			throw new RuntimeException(new StringBuilder("Invalid AppName: ").append(appName)
					.toString());
		}

		AppHandle appHandle = appHandles.get(appName);
		// Lookup, creation and registration all happen under syncObj, so concurrent callers for
		// the same name get one handle, and config and datasources are loaded before the handle is
		// put in the table.
		synchronized (syncObj) {
			appHandle = appHandles.get(appName);

			if (appHandle != null) {
				return appHandle;
			}

			ServiceLog.debug(new StringBuilder("Initialized AppHandle:").append(appName).toString());
			appHandle = new AppHandle(appName);
			appHandle.loadConfigFile();
			appHandle.loadDatasource();
			appHandles.put(appName, appHandle);
			return appHandle;
		}
	}

	/**
	 * After removal, the next getHandle builds a fresh handle that rereads both XML files.
	 */
	public static void removeHandle(String appName) {
		if (appHandles.containsKey(appName)) {
			appHandles.remove(appName);
		}
	}

	public synchronized void loadConfigFile() {
		ServiceLog.debug(new StringBuilder("Loading ").append(appName).append(" config file：")
				.append(configFileName).toString());
		// Replaced before the file checks, so a missing or unreadable file leaves an empty table
		// and lookups fall back to their defaults instead of hitting null.
		items = new Properties();
		File file = new File(configFileName);
		if (!file.exists()) {
			ServiceLog.error(new StringBuilder("WebApp ").append(appName).append(" config file ")
					.append(configFileName).append(" not exist!").toString());
			return;
		}

		try {
			SAXReader reader = new SAXReader();
			// External entity resolution is switched off, so parsing reads only the file itself.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setEncoding("utf-8");
			Document doc = reader.read(file);

			List<Element> elements = doc.getRootElement().elements("param");
			for (Element element : elements) {

				// Only param elements with a key attribute count; the text is trimmed and a
				// repeated key keeps the last value, e.g. <param key="PORT"> 25 </param> stores
				// "25".
				if (element.attribute("key") != null)
					this.items.put(element.attributeValue("key"),
							element.getTextTrim());
			}
			ServiceLog.debug(new StringBuilder("WebApp ").append(appName)
					.append(" config：").append(items).toString());
		} catch (Exception ex) {
			ServiceLog.error(new StringBuilder("Failed to load ").append(appName)
					.append(" config file，ERROR：").append(ex.getMessage()).toString());
		}
	}

	public synchronized void loadDatasource() {
		this.appds = new Properties();

		ServiceLog.debug(new StringBuilder("Loading WebApp ").append(appName).append(" Datasource").toString());

		File file = new File(EAP_CONFIGFILE_NAME);
		// There is no return here: reading the absent file throws inside the try, the catch logs
		// it, and appds stays empty.
		if (!file.exists()) {
			ServiceLog.error(new StringBuilder("Config file ").append(EAP_CONFIGFILE_NAME)
					.append(" not exist!").toString());
		}

		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setEncoding("utf-8");
			Document doc = reader.read(file);

			// The XPath matches Application elements at any depth; the loop stops at the first one
			// whose Name equals this app.
			List<Element> appElements = doc.getRootElement().selectNodes("//Application");

			Iterator iterator = appElements.iterator();
			while (iterator.hasNext()) {
				Element element = (Element) iterator.next();
				String name = element.attributeValue("Name");

				if (appName.equals(name)) {
					// 系统数据源
					appds.put(DEFAULT_APP_DS_NAME, element.attributeValue("Default-DS"));
					// 应用自定义数据源
					List<Element> otherDsElements = element.elements("APP-DS");
					// Each APP-DS maps its Name to its Pool; an APP-DS named "videoweb" would
					// overwrite the Default-DS entry.
					for (Element otherDs : otherDsElements) {
						appds.put(otherDs.attributeValue("Name"),
								otherDs.attributeValue("Pool"));
					}
					break;
				}
			}
		} catch (Exception ex) {
			ServiceLog.error(new StringBuilder("Failed to load ").append(appName)
					.append(" Datasource, ERROR：").append(ex.getMessage()).toString(), ex);
		}
		ServiceLog.debug(new StringBuilder("WebApp ").append(appName)
				.append(" Datasource: ").append(this.appds).toString());
	}

	public String getDatasourceName(String appDatasourceName) {
		String dsName = appds.getProperty(appDatasourceName, "");
		// Unmapped names and empty names both fail here; for example, an app with no Default-DS
		// makes getDatasourceName() throw.
		if (StringUtil.isNull(dsName)) {
			throw new RuntimeException(new StringBuilder("JNDI 数据源未定义异常：应用 ")
			.append(appName).append(" 数据源 ").append(appDatasourceName)
			.toString());
		}
		return dsName;
	}

	public String getDatasourceName() {
		return getDatasourceName(DEFAULT_APP_DS_NAME);
	}

	/**
	 * <p>
	 * 获取系统Web配置参数，适用于非必要参数，不存在或模块上下文已销毁时为空
	 * </p>
	 * 
	 * @param proName
	 *            属性名
	 * @return 参数值
	 */
	public String getProperty(String proName) {
		// Returns "" once setUndeployed has removed the app, or before setDeployed has run; a null
		// name throws at trim.
		if (deployedModules.contains(this.appName)) {
			proName = proName.trim();
			return this.items.getProperty(proName, "");
		} else {
			ServiceLog.debug(new StringBuilder("Context of module ")
					.append(this.appName).append(" has destroyed. ").toString());
			return "";
		}
	}

	/**
	 * 获取系统Web配置参数
	 * 
	 * @param proName
	 *            属性名
	 * @param defaultValue
	 *            默认值。当取不到参数时，使用的默认值
	 * @return 成功则返回参数值，取不到则返回默认值
	 */
	public String getProperty(String proName, String defaultValue) {
		// Unlike the one-argument form, this ignores deployment state, so values stay readable
		// after setUndeployed.
		if (proName == null) {
			return defaultValue;
		} else {
			proName = proName.trim();
			return this.items.getProperty(proName, defaultValue);
		}
	}
}
