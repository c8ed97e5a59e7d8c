/*
 * Scans every .class file under WEB-INF/classes through the servlet context, loads each with the
 * web app's class loader, and keeps the concrete classes marked @LocalComponent. Registration
 * walks the public methods of each kept class. Each method marked @QueryService or @BeanService is
 * registered in EAP.bean as "componentId/serviceId", and the annotation's settings are copied onto
 * the definition just created. Unregistration rescans the same resources and removes the ids built
 * the same way, so both calls name the same services as long as the classes and annotations are
 * unchanged between them.
 */
package com.talromex.eap.tag.controller;

import com.talromex.eap.EAP;
import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.pico.MethodComponentDef;
import com.talromex.eap.pico.annotation.BeanService;
import com.talromex.eap.pico.annotation.LocalComponent;
import com.talromex.eap.pico.annotation.QueryService;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * 查找web应用WEB-INF/classes中带@LocalComponent注解的类，将其@QueryService、@BeanService方法
 * 以"组件id/服务id"注册到EAP.bean，应用停止时注销。
 */
class AnnotationFinder {
	/**
	 * listClasses cuts exactly this prefix's length off each path it finds, so every found path
	 * must begin with it.
	 */
	private static final String CLASSES = "/WEB-INF/classes/";

	void findAndRegisterComponent(ServletContext servletContext) {
		for (Class<?> clazz : findComponents(servletContext)) {
			LocalComponent component = clazz.getAnnotation(LocalComponent.class);
			// getMethods returns public methods, inherited ones included, so an annotated public
			// method of a superclass is registered as well.
			for (Method method : clazz.getMethods()) {
				QueryService query = method.getAnnotation(QueryService.class);
				BeanService bean = method.getAnnotation(BeanService.class);
				if (query == null && bean == null) {
					continue;
				}
				// When a method carries both annotations, @QueryService supplies the id and every
				// other setting; e.g. component "sample/broken" with bean id "fail" gives
				// "sample/broken/fail".
				String id = component.id() + "/" + (query != null ? query.id() : bean.id());
				EAP.bean.register(id, clazz, method.getName());
				// The definition is fetched right after register, so the settings below land on
				// the entry just created.
				MethodComponentDef def = EAP.bean.getComponentDef(id);
				def.setDescription(query != null ? query.description() : bean.description());
				def.setSince(query != null ? query.since() : bean.since());
				if ("remote".equals(query != null ? query.type() : bean.type())) {
					def.setRemote();
				}
				// Logging is on when the component asks for it or the method's @BeanService does;
				// a @QueryService method takes only the component's switch.
				def.setLog(component.isLog() || (bean != null && bean.isLog()));
				def.setPaasService(query != null ? query.paasService() : bean.paasService());
				ServiceLog.debug("Register service: " + id);
			}
		}
	}

	void findAndUnregisterComponent(ServletContext servletContext) {
		for (Class<?> clazz : findComponents(servletContext)) {
			// No null check is needed: findComponents keeps only classes that carry
			// @LocalComponent.
			String prefix = clazz.getAnnotation(LocalComponent.class).id() + "/";
			for (Method method : clazz.getMethods()) {
				QueryService query = method.getAnnotation(QueryService.class);
				BeanService bean = method.getAnnotation(BeanService.class);
				if (query != null || bean != null) {
					EAP.bean.unregister(prefix + (query != null ? query.id() : bean.id()));
				}
			}
		}
	}

	private List<Class<?>> findComponents(ServletContext servletContext) {
		List<Class<?>> components = new ArrayList<Class<?>>();
		List<String> names = new ArrayList<String>();
		listClasses(servletContext, CLASSES, names);
		for (String name : names) {
			try {
				Class<?> clazz = servletContext.getClassLoader().loadClass(name);
				// Abstract classes are skipped; any failure to load, errors included since
				// Throwable is caught, is logged and the scan goes on with the next name.
				if (clazz.isAnnotationPresent(LocalComponent.class) && !Modifier.isAbstract(clazz.getModifiers())) {
					components.add(clazz);
				}
			} catch (Throwable e) {
				ServiceLog.error("Fail to load class " + name, e);
			}
		}
		return components;
	}

	/**
	 * Recurses into entries ending in "/" and turns each class path into a class name, e.g.
	 * "/WEB-INF/classes/com/a/B.class" into "com.a.B"; a null resource set ends that branch.
	 */
	private void listClasses(ServletContext servletContext, String path, List<String> names) {
		Set<String> paths = servletContext.getResourcePaths(path);
		if (paths == null) {
			return;
		}
		for (String p : paths) {
			if (p.endsWith("/")) {
				listClasses(servletContext, p, names);
			} else if (p.endsWith(".class")) {
				names.add(p.substring(CLASSES.length(), p.length() - ".class".length()).replace('/', '.'));
			}
		}
	}
}
