/*
 * Wraps one HttpServletRequest for the service layer. The constructor copies each request
 * parameter into a mutable map and records the remote user, the context path without its leading
 * slash, the remote address and any JSESSIONIDSSO cookie value. It also builds a Response, which
 * is marked with the session-timeout error at once when no remote user is known, unless the URI
 * matches a login, upload or similar pattern. User details are fetched from Users on first use and
 * cached in the user field.
 */
package com.talromex.eap.web;

import com.talromex.eap.org.UserModel;
import com.talromex.eap.org.Users;
import com.talromex.eap.util.StringUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestContext
{
	private String userCode;
	private UserModel user;
	private String module;
	private String remoteAddr;

	private HttpServletRequest request;
	private HttpServletResponse httpResponse;
	private Response response;
	
	private Map<String, Object> parameters;
	
	private String sessionId, userType;
	
	@SuppressWarnings("unchecked")
	public RequestContext(HttpServletRequest request)
	{
		this.request = request;
		response = new Response();
		// A null request is allowed; the context then has no parameters, and the Response is
		// flagged with the session-timeout error below.
		if (request != null)
			response.setSessionId(request.getRequestedSessionId());

		parameters = new HashMap<String, Object>();

		if (request != null)
		{
			userCode = StringUtil.toString(request.getRemoteUser());
			// A context path of "/eap" gives "eap"; a root context with an empty path stays empty.
			module = request.getContextPath().replaceFirst("^/", "");
			setRemoteAddr(request.getRemoteAddr());

			Enumeration<String> names = request.getParameterNames();
			String name;
			
			while (names.hasMoreElements())
			{
				name = names.nextElement();
				// HttpServletRequest.getParameter returns only the first value, so the other
				// values of a multi-valued parameter are dropped.
				parameters.put(name, request.getParameter(name));
			}
			
			// This is written after the request parameters, so a client-sent "remoteUser"
			// parameter is overwritten.
			parameters.put("remoteUser", userCode);
			
			Cookie[] cookies = request.getCookies();
			if (cookies != null)
			{
				// If several cookies share this name, the value of the last one is kept.
				for(Cookie c : cookies)
					if (c.getName().equals("JSESSIONIDSSO"))
						setSessionId(c.getValue());
			}
			
			String uri = request.getRequestURI();
			// Matching is a substring test anywhere in the URI, and a match returns before the
			// session check, so these requests pass even without a remote user.
			if (uri.contains("sso/login") || uri.contains("user/login") ||
					uri.contains("/mx/") || uri.contains("/upload") || uri.contains("/oss"))
				return;
		}

		// Reached when the request is null or the URI is not exempt; an empty user code counts the
		// same as no user.
		if (userCode == null || userCode.equals(""))
			response.setError(Errors.SessionTimeout);
	}
	
	public void setHttpResponse(HttpServletResponse httpResponse)
	{
		this.httpResponse = httpResponse;
	}

	public HttpServletResponse getHttpResponse()
	{
		return httpResponse;
	}

	public HttpServletRequest getHttpRequest()
	{
		return request;
	}

	public Map<String, Object> getParameters()
	{
		return parameters;
	}
	
	public void putParameter(String key, Object value)
	{
		this.parameters.put(key, value);
	}

	public String getUserCode()
	{
		return userCode;
	}

	public String getUserName()
	{
		// The looked-up user is cached, so later calls reuse it.
		if (user == null)
			user = new Users().get(userCode);

		return user.getName();
	}

	public UserModel getUser()
	{
		if (userCode == null)
			throw new RuntimeException("用户会话已过期，请重新登录");
		
		if (user == null)
		{
			// The "sys" code is not looked up; a UserModel is built locally with only a USER_NAME
			// entry.
			if (userCode.equals("sys"))
			{
				Map<String, Object> userInfo = new HashMap<String, Object>();
				userInfo.put("USER_NAME", "EAP管理员");
				user = new UserModel(userCode, userInfo);
			} else
			{
				user = new Users().get(userCode);
			}
		}

		return user;
	}

	public String getDeptCode()
	{
		if (userCode == null)
			throw new RuntimeException("用户会话已过期，请重新登录");
		
		if (user == null)
			user = new Users().get(userCode);

		return user.getDeptCode();
	}

	public int getCtrlValue()
	{
		if (userCode == null)
			throw new RuntimeException("用户会话已过期，请重新登录");
		
		// This value is not cached, so each call asks Users again.
		return new Users().getUserCtrlValue(userCode);
	}

	public String getModule()
	{
		return module;
	}

	public Object getParameter(String key)
	{
		return parameters.get(key);
	}

	public void setUserCode(String userCode)
	{
		this.userCode = userCode;
	}

	public void setModule(String module)
	{
		this.module = module;
	}

	public Response getResponse()
	{
		return response;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public String getUserType()
	{
		return userType;
	}

	public void setUserType(String userType)
	{
		this.userType = userType;
	}

	/**
	 * @return the remoteAddr
	 */
	public String getRemoteAddr()
	{
		return remoteAddr;
	}

	/**
	 * @param remoteAddr the remoteAddr to set
	 */
	public void setRemoteAddr(String remoteAddr)
	{
		this.remoteAddr = remoteAddr;
	}
}
