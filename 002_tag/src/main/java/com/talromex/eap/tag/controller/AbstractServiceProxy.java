package com.talromex.eap.tag.controller;

import com.alibaba.fastjson.JSONObject;
import com.talromex.eap.EAP;
import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.org.UserModel;
import com.talromex.eap.pico.MethodComponentDef;
import com.talromex.eap.tag.dao.ServiceLogDao;
import com.talromex.eap.util.StringUtil;
import com.talromex.eap.web.RequestContext;
import com.talromex.eap.web.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

abstract class AbstractServiceProxy implements ServiceProxy {
	/**
	 * Log codes: errorCode when the response has an error, warnCode when it only has a warning;
	 * success is logged as "0".
	 */
	private String errorCode = "99";
	private String warnCode = "98";
	ServiceLogDao dao = new ServiceLogDao();
	
	protected Object toError(String uri, String errorMessage) {
		Response resp = new Response();
		resp.setError(errorMessage + ": " + uri);
		return resp.getResult();
	}

	protected String getServiceUri(HttpServletRequest request) {
		String query = request.getRequestURI();
		String context = request.getContextPath();
		return query.replace(context, "");
	}

	/**
	 * Example: context "/app" and URI "/app/rest/v6/user/list" give "user/list"; a URI containing
	 * "/mx/" has the context plus "/mx/v6/" prefix removed instead.
	 */
	protected String getServiceId(HttpServletRequest request) {
		String query = request.getRequestURI();
		String context = request.getContextPath();
		String id = query.replace(context + "/rest/v6/", "");
		if(query.contains("/mx/")){
			id = query.replace(context + "/mx/v6/", "");
		}
		return id;
	}

	protected String getRemoteServiceId(HttpServletRequest request) {
		String query = request.getRequestURI();
		String context = request.getContextPath();
		return query.replace(context + "/rest/rc/", "");
	}

	protected String getServiceType(HttpServletRequest request) {
		String query = request.getRequestURI();
		String context = request.getContextPath();
		// For "/app/rest/v6/x" this leaves "rest/v6/x", so the type is "rest".
		String path = query.replace(context+"/","");
		return path.split("\\/")[0];
	}

	/**
	 * Only services in the list returned by the DAO get a log line.
	 */
	protected void doLog(String service, RequestContext context, long usetime, Map<String, Object> params) {

		List<String> services =  dao.getServiceLog();
		ServiceLog.debug("[service]:" + service);
		if(services.contains(service)){
			toDoLog(service, context, usetime, true, params);
		}
	}

	protected void toDoLog(String service, RequestContext context, long usetime, boolean isTranslateKey, Map<String, Object> params) {
		try {
			ServiceLog.debug("服务["+service+"]开始记录日志");
			MethodComponentDef def = EAP.bean.getComponentDef(service);
			long logId = EAP.keyTool.getIDGenerator();
			String sessionId = context.getSessionId();
			String description = def.getDescription();
			String param = "";
			if (isTranslateKey && params != null && params.size() != 0) {
				param = JSONObject.toJSONString(params);
			}else{
				param = JSONObject.toJSONString(params);
			}
			// Remote components are logged as type "2", local ones as "1".
			String type = def.isRemote() ? "2" : "1";
			String code = "0";
			String moduleName = context.getHttpRequest().getContextPath().replaceAll("\\/", "");
			String visitType = getServiceType(context.getHttpRequest());
			String message = "";
			if (context.getResponse().hasError()) {
				code = errorCode;
				message = JSONObject.toJSONString(context.getResponse().getError());
				// Error text is cut to its first 1000 characters.
				if(message.length() > 1000){
					message = message.substring(0, 1000);
				}
			} else if (context.getResponse().hasWarn()) {
				code = warnCode;
				message = context.getResponse().getWarn();
			}
			UserModel user = null;
			// Without a user code in the context, a non-empty USER_CODE request parameter is
			// stored there before the user is read.
			if (StringUtil.isNull(context.getUserCode())) {
				if(!StringUtil.isNull(StringUtil.toString(context.getParameter("USER_CODE")))){
					context.setUserCode(StringUtil.toString(context.getParameter("USER_CODE")));
				}
			}
			user = context.getUser();
			
			//ip: 没有通过代理时请求得到的地址是客户端的地址，通过代理后，得到的是代理的地址
			String remoteHost = getRequestAddr(context.getHttpRequest());
			//通过自定义的错误日志格式输出日志
			EapServerLog.opLog.error(logId + "\t" + sessionId + "\t" + service + "\t" + moduleName + 
					"\t" + visitType + "\t" + type + "\t" + param + "\t" + description + "\t" + usetime + 
					"\t" + code + "\t" + message + "\t" + user.getCode() + "\t" + user.getName() + "\t" + remoteHost);
		} catch (Exception e) {
			// Failures while building the line are only reported to ServiceLog and are not
			// rethrown.
			ServiceLog.info("服务["+service+"]记录日志异常:"+e.getStackTrace()[0]);
			ServiceLog.error(e);
		}
	}
	
	/**
	 * Tries x-real-ip, then x-forwarded-for, then the socket address; a value that is null, empty
	 * or "unknown" in any case counts as missing.
	 */
	private String getRequestAddr(HttpServletRequest request) {
		String unKnown = "unknown";
		String ip = request.getHeader("x-real-ip");
	    if (ip == null || ip.length() == 0 || unKnown.equalsIgnoreCase(ip)) {
	        ip = request.getHeader("x-forwarded-for");
	    }
	    if (ip == null || ip.length() == 0 || unKnown.equalsIgnoreCase(ip)) {
	    	ip = request.getRemoteAddr();
	    }
	    return ip;
	}

	/**
	 * Keys are lowercased and renamed through this service's entry in keyMap, or kept as they are
	 * when unmapped: entry {"user_code":"userCode"} turns {USER_CODE=1, X=2} into {userCode=1,
	 * x=2}. Keys that differ only in case collide, and the later one in iteration order wins.
	 */
	public Map<String, Object> renderKey(Map<String, Object> infoMap, String service) {
		net.sf.json.JSONObject obj = net.sf.json.JSONObject.fromObject(ServiceLogDao.keyMap);
		obj = net.sf.json.JSONObject.fromObject(obj.get(service));
		if(obj == null || obj.size() == 0){
			obj = new net.sf.json.JSONObject();
		}
		ServiceLog.info("[keyMap]:" + obj);
		Map<String, Object> resultMap = new HashMap<String, Object>();
		for(String key:infoMap.keySet()){
			resultMap.put(getJsonString(obj, key.toLowerCase()), infoMap.get(key));
		}
		return resultMap;
	}

	public String getJsonString(net.sf.json.JSONObject obj, String key){
		String result = null == obj.get(key) ? key:obj.getString(key);
		ServiceLog.info("[result]:" + result);
		return result;
	}
}
