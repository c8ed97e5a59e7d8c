/*
 * Describes one registered service: the target, which may be an object, a Class or a class name,
 * the method name when registered as a method, and flags for remote, MQ, log and PaaS handling,
 * plus free-text descriptive fields.
 */
package com.talromex.eap.pico;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * 服务注册实体
 * 
 *
 */

public class MethodComponentDef {
	private Object componentRef;
	private String method;
	private boolean withMQ = false;
	private boolean isRemote = false;
	private boolean registeredAsMethod = false;
	private String param; // 入参说明
	private String author; // 作者
	private String description; // 功能描述
	private String since; // 版本
	private boolean isLog; //是否日志记录 默认false  需要记录企业日志 置设置true
	private boolean paasService = false;

	/**
	 * Whole-object registration: method stays null, and get returns the object or a new instance
	 * of a stored Class.
	 */
	public MethodComponentDef(Object componentRef) {
		this.componentRef = componentRef;
		this.registeredAsMethod = false;
	}

	/**
	 * With registeredAsMethod true, ComponentContainer.get wraps this definition in a
	 * LocalComponentProxy that calls method by name.
	 */
	public MethodComponentDef(Object componentRef, String method, boolean registeredAsMethod) {
		this.componentRef = componentRef;
		this.method = method;
		this.registeredAsMethod = registeredAsMethod;
	}

	/**
	 * withMQ and isRemote can only be switched on; nothing here turns them off.
	 */
	public void setWithMQ() {
		this.withMQ = true;
	}
	
	public void setRemote() {
		this.isRemote = true;
	}
	
	public boolean isRemote(){
		return this.isRemote;
	}

	public boolean isRegisteredAsMethod() {
		return this.registeredAsMethod;
	}

	public boolean isWithMQ() {
		return this.withMQ;
	}

	public Object getComponentRef() {
		return componentRef;
	}

	public String getMethod() {
		return method;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSince() {
		return since;
	}

	public void setSince(String since) {
		this.since = since;
	}

	public boolean isLog() {
		return isLog;
	}

	public void setLog(boolean isLog) {
		this.isLog = isLog;
	}
	
	public boolean isPaasService() {
		return paasService;
	}

	public void setPaasService(boolean paasService) {
		this.paasService = paasService;
	}

	@Override
	public String toString() {
		// Prints every field by reflection, including componentRef.
		return ReflectionToStringBuilder.toString(this); 
	}
}
