/*
 * Keeps a registry of service definitions keyed by service id or interface name, plus a per-id
 * cache of classes loaded by name. Registration is first-wins: a key already present is kept.
 * Flags such as remote, MQ, log and PaaS are set on the stored MethodComponentDef after
 * registration, so the id must exist first. get turns a definition into something callable, and
 * LocalComponentProxy calls back into getParameterTypes and getClass while invoking.
 */
package com.talromex.eap.pico;

import com.talromex.eap.EAP;
import com.talromex.eap.dict.DictionaryUtil;
import com.talromex.eap.dict.vendor.VendorList;

import java.util.Hashtable;
import java.util.Map;

/**
 * <p>
 * 服务容器，维护所有的本地与远程服务注册表。
 * <p>
 * 提供了用户向容器中注册服务、取消已注册服务、获取已注册服务、以及获取所有服务列表的方法
 * 
 *
 */
public class ComponentContainer implements IComponentContainer {
	/**
	 * Id to definition; getAllComponents hands out this map itself, so callers see and can change
	 * live entries.
	 */
	private Map<String, MethodComponentDef> componentDefCache = new Hashtable<String, MethodComponentDef>();
	/**
	 * Id to Class loaded by getClass; filled on first lookup and cleared by unregister(String).
	 */
	private Map<String, Object> componentClassCache = new Hashtable<String, Object>();

	/**
	 * Registers three method services on the VendorList and DictionaryUtil classes and marks each
	 * remote, so each call creates a new instance of the class.
	 */
	public ComponentContainer() {
		String serviceId = "vendor/list";
		register(serviceId, VendorList.class, "getAll");
		getComponentDef(serviceId).setDescription("获取所有厂商列表");
		getComponentDef(serviceId).setRemote();
		
		serviceId = "vendor/getByTypeId";
		register(serviceId, VendorList.class, "getByTypeId");
		getComponentDef(serviceId).setDescription("获取指定类型编码的厂商");
		getComponentDef(serviceId).setRemote();
		
		serviceId = "dict/listOneKind";
		register(serviceId, DictionaryUtil.class, "getEveryKindIsAList");
		getComponentDef(serviceId).setDescription(" 获取指定类型的字典列表");
		getComponentDef(serviceId).setRemote();
	}

	@Override
	public void register(String compId, Object component) {
		// A duplicate id returns without replacing the existing definition or its flags.
		if (componentDefCache.containsKey(compId)) {
			return;
		}
		componentDefCache.put(compId, new MethodComponentDef(component));
	}

	@Override
	public void register(Class intf, Object component) {
		if (componentDefCache.containsKey(intf.getName())) {
			return;
		}
		componentDefCache.put(intf.getName(), new MethodComponentDef(component));
	}

	@Override
	public void register(String compId, Object component, String method) {
		if (componentDefCache.containsKey(compId)) {
			return;
		}
		componentDefCache.put(compId, new MethodComponentDef(component, method, true));
	}

	@Override
	public void register(String compId, String clazz, String method) {
		if (componentDefCache.containsKey(compId)) {
			return;
		}
		componentDefCache.put(compId, new MethodComponentDef(clazz, method, true));
	}
	
	@Override
	public void setRemote(String compId){
		// An unregistered id gives null here and the next line throws NullPointerException; the
		// same holds for isRemote, setComponentWithMQ, isComponentWithMQ, setLog and
		// setPaasService.
		MethodComponentDef component = componentDefCache.get(compId);
		component.setRemote();
	}
	
	@Override
	public boolean isRemote(String compId){
		return componentDefCache.get(compId).isRemote();
	}
	
	@Override
	public void setComponentWithMQ(String compId){
		MethodComponentDef component = componentDefCache.get(compId);
		component.setWithMQ();
	}
	
	@Override
	public boolean isComponentWithMQ(String compId) {
		return componentDefCache.get(compId).isWithMQ();
	}
	
	@Override
	public void setLog(String compId){
		MethodComponentDef component = componentDefCache.get(compId);
		component.setLog(true);
	}
	
	@Override
	public boolean isLog(String compId) {
		// Unlike isRemote, an unknown id answers false instead of throwing.
		if (componentDefCache.get(compId) == null) {
			return false;
		}
		return componentDefCache.get(compId).isLog();
	}
	
	@Override
	public void setPaasService(String compId) {
		MethodComponentDef component = componentDefCache.get(compId);
		component.setPaasService(true);
	}
	
	@Override
	public boolean isPaasService(String compId) {
		if (componentDefCache.get(compId) == null) {
			return false;
		}
		return componentDefCache.get(compId).isPaasService();
	}

	@Override
	public void unregister(String compId) {
		componentDefCache.remove(compId);
		if (componentClassCache.containsKey(compId)) {
			componentClassCache.remove(compId);
		}
		// Removing the last registered entry calls EAP.shutdown; the constructor's three entries
		// keep the map non-empty until they are removed too.
		if (componentDefCache.size() == 0) {
			EAP.shutdown();
		}
	}

	@Override
	public void unregister(Class intf) {
		componentDefCache.remove(intf.getName());
		if (componentDefCache.size() == 0) {
			EAP.shutdown();
		}
	}

	@Override
	public Object get(Class intf) throws InstantiationException, IllegalAccessException {
		if (!componentDefCache.containsKey(intf.getName())) {
			throw new UnsupportedOperationException("Unregistered service: " + intf.getName());
		}
		return get(intf.getName());
	}

	@Override
	public Object get(String compId) throws InstantiationException, IllegalAccessException {
		if (!componentDefCache.containsKey(compId)) {
			throw new UnsupportedOperationException("Unregistered service: " + compId);
		}
		MethodComponentDef def = componentDefCache.get(compId);
		// Method registrations get a new proxy per call; whole-object registrations give a new
		// instance when a Class was stored, or the stored object itself.
		if (def.isRegisteredAsMethod()) {
			return new LocalComponentProxy(compId, def);
		} else {
			if (def.getComponentRef() instanceof Class) {
				return ((Class) def.getComponentRef()).newInstance();
			} else {
				return def.getComponentRef();
			}
		}
	}

	@Override
	public boolean contains(String compId) {
		return componentDefCache.containsKey(compId);
	}

	@Override
	public boolean contains(Class intf) {
		return componentDefCache.containsKey(intf.getName());
	}

	Class[] getParameterTypes(String compId, Object[] obj) {
		// Taken from each call's own arguments, which may differ from those of the service's first call.
		Class[] parameterTypes = new Class[obj.length];
		for (int i = 0; i < obj.length; i++) {
			// A null argument is typed as Object; for ("a", null, 5) the types are String, Object,
			// Integer.
			if (obj[i] == null) {
				parameterTypes[i] = Object.class;
			} else {
				parameterTypes[i] = obj[i].getClass();
			}
		}
		return parameterTypes;
	}

	Class getClass(String compId, String clazz) throws ClassNotFoundException {
		// The first class loaded for an id is kept, so a later clazz value for the same id is
		// ignored until unregister(String) clears it.
		if (!componentClassCache.containsKey(compId)) {
			componentClassCache.put(compId, Thread.currentThread().getContextClassLoader().loadClass(clazz));
		}
		return (Class) componentClassCache.get(compId);
	}

	@Override
	public Map<String, MethodComponentDef> getAllComponents() {
		return componentDefCache;
	}

	@Override
	public MethodComponentDef getComponentDef(String annotationMethodId) {
		return componentDefCache.get(annotationMethodId);
	}
}
