/*
 * Publishes module services to a shared command registry as HTTP POST commands. The static block
 * connects to the registry once, when the class is first used; a failed connection is only logged
 * and does not stop the class from loading.
 */
package com.talromex.eap.tag.controller;

import com.talromex.eap.common.Method;
import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.log.EapServerLog;
import com.talromex.eaplet.registry.AbstractCommand;
import com.talromex.eaplet.registry.CommandObj;
import com.talromex.eaplet.registry.EapLet;
import com.talromex.eaplet.registry.Registry;
import com.talromex.eaplet.registry.cmd.DefaultHttpCommand;

public class PaasRegisterUtil {
	private static EapLet pciLet = new EapLet("pcitech", "talromex", "1.0");
	private static String SERVICE_PREFIX = "/mx/v6/";
	private static Registry registry = Registry.getInstance();
	private static final String ORG_CODE = AppHandle.getHandle("opengw").getProperty("PLATFORM_ORG_CODE", "4401");
	/**
	 * This must be declared before the static block, which appends host and port to it.
	 */
	private static String server = "http://";
	
	static {
		AppHandle handle = AppHandle.getHandle("console");
		String zkList = handle.getProperty("ZK_LIST", "localhost:2181");
		server += handle.getProperty("TOMCAT_SERVER_IP", "127.0.0.1") + ":" + handle.getProperty("TOMCAT_SERVER_PORT", "9080");
		try {
			registry.connect(zkList);
		} catch (Exception e) {
			EapServerLog.log.error("PaasRegisterUtil register connect zk fail ", e);
		}
		
	}
	
	//服务注册
	public static void register(String uri, String contextPath) {
		String url = server + contextPath + SERVICE_PREFIX + uri;
		EapServerLog.log.debug("pass Register service: uri["+uri+"]--url["+url+"]");
		registry.registerCommand(ORG_CODE, new CommandObj(uri, url, AbstractCommand.protocol.HTTP, Method.POST, 
				DefaultHttpCommand.class.getName(),pciLet));
	}
}
