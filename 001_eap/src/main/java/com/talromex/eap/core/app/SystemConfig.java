package com.talromex.eap.core.app;

import com.talromex.eap.util.StringUtil;

/**
 * <p>
 * SystemConfig Class.
 * </p>
 */
public class SystemConfig {
	private static final String EAP_HOME = System.getProperty("EAP_HOME");

	/**
	 * <p>
	 * getEAPHome.
	 * </p>
	 * 
	 * @return a {@link java.lang.String} object.
	 */
	public static String getEAPHome() {
		// An unset EAP_HOME ends the whole JVM instead of throwing.
		if (StringUtil.isNull(EAP_HOME)) {
			System.out.println("获取openEAP安装目录失败，原因：EAP_HOME变量值为空");
			System.exit(0);
		}
		return EAP_HOME;
	}
	
	public static String getWebServerType(){
		// Returns "" when WEB_SERVER_TYPE is unset.
		return System.getProperty("WEB_SERVER_TYPE", "");
	}
}
