/*
 * Answers a request with a catalogue of every registered service component, then logs the call as
 * the other proxies do.
 */
package com.talromex.eap.tag.controller;

import com.talromex.eap.EAP;
import com.talromex.eap.pico.MethodComponentDef;
import com.talromex.eap.web.RequestContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class MxServiceProxy extends AbstractServiceProxy {

	@Override
	public Object service(HttpServletRequest request, HttpServletResponse response) {
		RequestContext context  = new RequestContext(request);
		String service = getServiceId(request);
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, MethodComponentDef> services = EAP.bean.getAllComponents(); //获取所有注册的服务组件
		Map<String, Object> filterServices = new HashMap<String, Object>();
		Iterator<String> iter = services.keySet().iterator();
		// The measured time covers only building the catalogue, not logging or rendering.
		long begin = System.currentTimeMillis();
		while(iter.hasNext()){
			String key = iter.next();
			MethodComponentDef def = services.get(key);
			//判断服务是否直接以方法关联组件
			if(def.isRegisteredAsMethod()) {
				filterServices.put(key, def);
			}else{
				filterServices.put(key, def.getComponentRef().getClass());
			}
		}
		context.getResponse().putData("services", filterServices);
		long usetime = System.currentTimeMillis() - begin;
		// All request parameters are copied into the log payload.
		params.putAll(context.getParameters());
		doLog(service, context, usetime, params);
		return context.getResponse().getResult();
	}
}
