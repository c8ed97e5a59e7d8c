/*
 * Checks on the embedded web app that a built-in service reads rows from the database, the
 * listener loads the schema, an unknown service answers 1002 with its URI, and a request in the
 * root context gets the empty module name.
 */
package com.talromex.eap.tag.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talromex.eap.EAP;
import com.talromex.eap.web.RequestContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The listener and the /rest servlet as the container joins them, against the database. */
public class StartUpTest {

	@BeforeClass
	public static void start() throws Exception {
		WebAppServer.start();
	}

	@Test
	public void aBuiltInServiceAnswersRowsFromTheDatabase() throws Exception {
		// elementId names the key the rows are answered under.
		JSONArray rows = new JSONObject(WebAppServer.get("/rest/v6/vendor/list?elementId=v", "admin"))
				.getJSONArray("v");
		assertEquals(2, rows.length());
		assertEquals("厂商一", rows.getJSONObject(0).getString("text"));
	}

	@Test
	public void theListenerLoadsTheWebAppsSchema() {
		assertEquals("UUID", EAP.schema.get("SYS_NOTE").getPrimaryKey().getPkGenerator());
	}

	@Test
	public void anUnknownServiceAnswers1002WithItsUri() throws Exception {
		JSONObject error = new JSONObject(WebAppServer.get("/rest/v6/no/such", "admin")).getJSONObject("error");
		assertEquals(1002, error.getInt("code"));
		// The message ends with the full request URI, /portal context path included.
		assertTrue(error.getString("message").endsWith("/portal/rest/v6/no/such"));
	}

	@Test
	public void theRootContextIsTheModuleWithTheEmptyName() {
		// One handler serves both proxies: an empty context path, no parameter names, a fixed URI,
		// and null for every other method.
		InvocationHandler root = (proxy, method, args) -> method.getName().equals("getContextPath") ? ""
				: method.getName().equals("getParameterNames") ? Collections.emptyEnumeration()
				: method.getName().equals("getRequestURI") ? "/rest/v6/vendor/list" : null;
		ClassLoader loader = getClass().getClassLoader();
		// The listener's shutdown runs against a context whose path is "" before the request below
		// is checked.
		new InitailizeContextListener().contextDestroyed(new ServletContextEvent(
				(ServletContext) Proxy.newProxyInstance(loader, new Class<?>[] { ServletContext.class }, root)));
		// With context path "" and URI "/rest/v6/vendor/list", the module is the empty string.
		assertEquals("", new RequestContext((HttpServletRequest) Proxy.newProxyInstance(loader,
				new Class<?>[] { HttpServletRequest.class }, root)).getModule());
	}
}
