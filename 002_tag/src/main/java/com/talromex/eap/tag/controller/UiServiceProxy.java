/*
 * Reuses BeanServiceProxy and only reads the service id differently.
 */
package com.talromex.eap.tag.controller;

import javax.servlet.http.HttpServletRequest;

/**
 * 微前端服务：/rest/ui/&lt;id&gt;，与/rest/v6相同的方式调用服务。
 */
class UiServiceProxy extends BeanServiceProxy {

	@Override
	protected String getServiceId(HttpServletRequest request) {
		// Everything after contextPath + "/rest/ui/" is the id; e.g. "/portal/rest/ui/vendor/list"
		// gives "vendor/list".
		return request.getRequestURI().replace(request.getContextPath() + "/rest/ui/", "");
	}
}
