/*
 * Serves the same registered services as BeanServiceProxy, but reads the id with
 * getRemoteServiceId and turns the result into JSON text with fastjson; a null from the parent for
 * an unknown service stays null.
 */
package com.talromex.eap.tag.controller;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 对外服务：/rest/rc/&lt;id&gt;，以JSON文本返回结果，EapUiController原样输出。
 */
class RemoteCallServiceProxy extends BeanServiceProxy {

	@Override
	protected String getServiceId(HttpServletRequest request) {
		return getRemoteServiceId(request);
	}

	@Override
	public Object service(HttpServletRequest request, HttpServletResponse response) {
		Object ret = super.service(request, response);
		return ret == null ? null : JSONObject.toJSONString(ret);
	}
}
