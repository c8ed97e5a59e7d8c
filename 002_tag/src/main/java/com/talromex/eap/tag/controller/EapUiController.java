package com.talromex.eap.tag.controller;

import com.talromex.eap.util.PropertiesUtil;
import com.talromex.eap.web.Errors;
import com.talromex.eap.web.RequestContext;
import com.talromex.eap.web.Response;
import com.talromex.eap.web.SessionContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@WebServlet(name = "EapUiServlet", urlPatterns = { "/rest/*" })
public class EapUiController extends HttpServlet {

	private static final long serialVersionUID = 8309177494220349305L;

	private static final String PROXY_KEY_UI = "ui";
	private static final String PROXY_KEY_V6 = "v6";
	private static final String PROXY_KEY_MX = "mx";
	private static final String PROXY_KEY_RC = "rc";
	
	private static final String REST_RC = "/rest/rc";

	private static final String CHARSET_ENCODING = "UTF-8";

	// Built once in init and shared by all requests; keys are the path segments ui, v6, mx and rc.
	private static Map<String, ServiceProxy> proxy;

	public void init() {
		proxy = new HashMap<String, ServiceProxy>();
	    proxy.put(PROXY_KEY_UI, new UiServiceProxy());
	    proxy.put(PROXY_KEY_V6, new BeanServiceProxy());
	    proxy.put(PROXY_KEY_MX, new MxServiceProxy());
	    proxy.put(PROXY_KEY_RC, new RemoteCallServiceProxy());
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding(CHARSET_ENCODING);
		SessionContext.setContext(new RequestContext(request));
		try {
			response.setCharacterEncoding(CHARSET_ENCODING);
			response.setContentType("text/html; charset="+CHARSET_ENCODING);
			Object ret = null;
			String query = request.getRequestURI();
			String context = request.getContextPath();
			// Only a leading context path is removed: "/app/rest/v6/x" with context "/app" becomes
			// "/rest/v6/x".
			String uri = query.replaceAll("^" + context, "");
			// The prefix checks are separate ifs rather than an else chain, so a later match would
			// overwrite ret.
			if (uri.startsWith("/rest/" + PROXY_KEY_UI)) { // 微前端服务
				ret = proxy.get(PROXY_KEY_UI).service(request, response);
			} 
			if(uri.startsWith("/rest/" + PROXY_KEY_V6)) { // 内部服务
				ret = proxy.get(PROXY_KEY_V6).service(request, response);
			}
		
			if(uri.startsWith(REST_RC)) { // 对外服务
				ret = proxy.get(PROXY_KEY_RC).service(request, response);
			}
		
			if(uri.startsWith("/rest/" + PROXY_KEY_MX)) { // mx服务
				ret = proxy.get(PROXY_KEY_MX).service(request, response);
			}
			if(!response.isCommitted()){
				PrintWriter print = response.getWriter();
				// When no proxy matched or the proxy returned null, the reply is an
				// undefined-service error naming the full request URI.
				if (ret == null) {
					Response resp = new Response();
					resp.setError(Errors.UndefinedServiceError, PropertiesUtil.getError(Errors.UndefinedServiceError, new String[]{query}));
					ret = resp.getResult();
				}
				// Remote-call results are printed as they are; all other results are converted to
				// JSON text with org.json.
				if(uri.startsWith(REST_RC)){
					print.print(ret);
				}else{
					print.print(JSONObject.wrap(ret).toString());
				}
			}
		} finally {
			SessionContext.remove();
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

}
