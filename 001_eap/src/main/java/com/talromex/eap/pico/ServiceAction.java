/*
 * Handles one request through its RequestContext; exec may throw any exception.
 */
package com.talromex.eap.pico;

import com.talromex.eap.web.RequestContext;

/**
 * 请求处理者
 * 
 */
public interface ServiceAction {
	void exec(RequestContext context) throws Exception;
}
