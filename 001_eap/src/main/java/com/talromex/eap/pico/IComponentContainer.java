/*
 * Contract for a service registry: register, remove and look up components by string id or
 * interface, and set or read per-id flags.
 */
package com.talromex.eap.pico;

import java.util.Map;

public interface IComponentContainer {
	void register(String compId, Object component);

	void register(Class intf, Object component);

	void register(String compId, Object component, String method);

	void register(String compId, String clazz, String method);

	void unregister(String compId);

	void unregister(Class intf);

	Object get(Class intf) throws InstantiationException, IllegalAccessException;

	/**
	 * Throws the reflection exceptions of creating an instance when a Class was registered.
	 */
	Object get(String compId) throws InstantiationException, IllegalAccessException;

	boolean contains(String compId);

	boolean contains(Class intf);

	Map<String, MethodComponentDef> getAllComponents();
	
	void setComponentWithMQ(String compId);
	
	boolean isComponentWithMQ(String compId);
	
	void setRemote(String compId);
	
	boolean isRemote(String compId);
	
	void setLog(String compId);
	
	boolean isLog(String compId);

	void setPaasService(String compId);
	
	boolean isPaasService(String compId);

	/**
	 * In ComponentContainer this key is the same id used by register and get.
	 */
	MethodComponentDef getComponentDef(String annotationMethodId);
}
