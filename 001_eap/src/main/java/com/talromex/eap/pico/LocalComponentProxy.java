/*
 * Calls a method-registered service by reflection and records each call's elapsed milliseconds in
 * EAP.monitor, as success or, when an exception escapes, as failure before rethrowing. The target
 * class comes from a class-name String loaded through the container, a stored Class, or a stored
 * object; the method is found by its registered name and the runtime types of the arguments.
 */
package com.talromex.eap.pico;

import com.talromex.eap.EAP;

import java.lang.reflect.Method;

/**
 * 本地服务代理，负责反射调用本地服务
 * 
 *
 */
class LocalComponentProxy implements ILocalComponent {

	static final String NAME_DELIMETER = "/";
	static final String METHOD_DELIMETER = ":";

	private String registeredMethod;
	private MethodComponentDef componentDef;
	private String componentId;

	LocalComponentProxy(String compId, MethodComponentDef componentDef) {
		this.registeredMethod = componentDef.getMethod();
		this.componentDef = componentDef;
		this.componentId = compId;
	}

	@Override
	public Object invoke(Object[] obj) throws Exception {
		long usetime = 0;
		long start = System.currentTimeMillis();
		try {
			// EAP.bean must be the ComponentContainer, or this cast throws ClassCastException.
			Class[] parameterTypes = ((ComponentContainer) EAP.bean).getParameterTypes(componentId, obj);
			// Remote services run on a new instance of the class, even when an object was
			// registered.
			if (componentDef.isRemote()) {
				Class clazz = null;
				if (componentDef.getComponentRef() instanceof String) {
					clazz = ((ComponentContainer) EAP.bean).getClass(componentId, (String) componentDef.getComponentRef());
				} else if (componentDef.getComponentRef() instanceof Class) {
					clazz = (Class) componentDef.getComponentRef();
				} else {
					clazz = componentDef.getComponentRef().getClass();
				}
				Method method = clazz.getMethod(registeredMethod, parameterTypes);
				Object ret = method.invoke(clazz.newInstance(), obj);
				usetime = System.currentTimeMillis() - start;
				EAP.monitor.getServiceVisit(componentId).add(usetime, true);
				return ret;
			} else {
				Object invoked = componentDef.getComponentRef();
				// A stored Class is instantiated first and then falls to the last branch below.
				if (invoked instanceof Class) {
					invoked = ((Class) componentDef.getComponentRef()).newInstance();
				}
				if (invoked instanceof String) {
					Class clazz = ((ComponentContainer) EAP.bean).getClass(componentId, (String) invoked);
					Method method = clazz.getMethod(registeredMethod, parameterTypes);
					Object ret = method.invoke(clazz.newInstance(), obj);
					usetime = System.currentTimeMillis() - start;
					EAP.monitor.getServiceVisit(componentId).add(usetime, true);
					return ret;
				} else {
					Method method = invoked.getClass().getMethod(registeredMethod, parameterTypes);
					Object ret = method.invoke(invoked, obj);
					usetime = System.currentTimeMillis() - start;
					EAP.monitor.getServiceVisit(componentId).add(usetime, true);
					return ret;
				}
			}
		} catch (Exception e) {
			usetime = System.currentTimeMillis() - start;
			EAP.monitor.getServiceVisit(componentId).add(usetime, false);
			// Exceptions thrown inside the service arrive wrapped in InvocationTargetException.
			throw e;
		}
	}
}
