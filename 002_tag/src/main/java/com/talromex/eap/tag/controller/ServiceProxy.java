/*
 * A contract for one routed handler, which turns a request into the result the controller writes
 * back.
 */
package com.talromex.eap.tag.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

interface ServiceProxy {
	Object service(HttpServletRequest request, HttpServletResponse response);
}
