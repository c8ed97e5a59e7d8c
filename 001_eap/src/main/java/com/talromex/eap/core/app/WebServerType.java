/*
 * Holds lowercase name constants for web server types, for comparison with values such as
 * SystemConfig.getWebServerType.
 */
package com.talromex.eap.core.app;

public class WebServerType {

	public final static String WEBLOGIC="weblogic";
	public final static String JBOSS="jboss";
	public final static String WEBSPHERE="websphere";
	public final static String TOMCAT="tomcat";
	public final static String UNKONWN="unkonwn";
	
}
