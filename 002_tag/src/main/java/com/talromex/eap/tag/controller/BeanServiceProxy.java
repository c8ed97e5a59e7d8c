/*
 * Answers one HTTP request with a registered service: it builds a RequestContext, binds it as the
 * session context, invokes the component with that context as its only argument and returns the
 * response's result object. Subclasses change only how the service id is read from the URL.
 */
package com.talromex.eap.tag.controller;

import com.talromex.eap.EAP;
import com.talromex.eap.pico.ILocalComponent;
import com.talromex.eap.web.RequestContext;
import com.talromex.eap.web.SessionContext;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 内部服务：/rest/v6/&lt;id&gt;，调用EAP.bean中注册的服务，返回其放入Response的结果。
 * 未注册的服务返回null，由EapUiController给出1002错误。
 */
class BeanServiceProxy extends AbstractServiceProxy {

	@Override
	public Object service(HttpServletRequest request, HttpServletResponse response) {
		String service = getServiceId(request);
		// An unknown id returns null before any context is built.
		if (!EAP.bean.contains(service)) {
			return null;
		}
		RequestContext context = new RequestContext(request);
		context.setHttpResponse(response);
		SessionContext.setContext(context);
		// A context that already holds an error when built is answered as it is, without calling
		// the service.
		if (context.getResponse().hasError()) {
			return context.getResponse().getResult();
		}
		long begin = System.currentTimeMillis();
		try {
			Object ret = ((ILocalComponent) EAP.bean.get(service)).invoke(new Object[] { context });
			if (ret != null) {
				context.getResponse().putData("data", ret);
			}
		} catch (InvocationTargetException e) {
			context.getResponse().setError(e.getCause());
		} catch (Exception e) {
			context.getResponse().setError(e);
		}
		// The elapsed time covers only the invocation; the log receives a copy of the request
		// parameters.
		Map<String, Object> params = new HashMap<String, Object>(context.getParameters());
		doLog(service, context, System.currentTimeMillis() - begin, params);
		return context.getResponse().getResult();
	}
}
