/*
 * Collects a service call's result data and its error details in two separate maps. getResult
 * returns the result map, or, once an error is set, a new map holding only the error map under
 * "error". An error counts as present when the error map has a "session" key, and each setError
 * overload writes that key.
 */
package com.talromex.eap.web;

import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.util.PropertiesUtil;
import com.talromex.eap.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class Response
{
	/**
	 * This default "-" goes into the error map when no session id has been set.
	 */
	private String sessionId = "-";
	private Map<String, Object> result;
	private Map<String, Object> error;
	
	public Response()
	{
		result = new HashMap<String, Object>();
		error = new HashMap<String, Object>();
	}
	
	public void putData(String key, Object value)
	{
		result.put(key, value);
	}

    public void putAllData(Map<String, Object> map)
    {
        result.putAll(map);
    }
    
    public Object getResult()
	{
		if (hasError())
		{
			Map<String, Object> retError = new HashMap<String, Object>();
			retError.put("error", error);
			return retError;
		}
		
		return result;
	}
    
    public void setMessage(String message)
    {
    	result.put("message", message);
    }
    
    public void setWarn(String message)
    {
    	result.put("warn", message);
    }
    
    public boolean hasWarn()
    {
    	if (result.get("warn") != null)
    		return true;
    	
    	return false;
    }
    
    public String getWarn()
    {
    	return StringUtil.toString(result.get("warn"));
    }
    
	public void setError(Throwable e)
	{
		// A message written earlier by setError(String) is kept; otherwise it becomes, for
		// example, "IllegalStateException, bad state".
		if (!error.containsKey("message"))
			error.put("message", e.getClass().getSimpleName() + ", " + e.getMessage());
		
		// A cause that is already stored is replaced only when e has a cause of its own.
		if (e.getCause() != null)
			error.put("cause", e.toString());
		else
			if (!error.containsKey("cause"))
				error.put("cause", e.toString());
		
		// Any exception other than an AppException gets UnknowError (1001).
		if (e instanceof AppException)
			error.put("code", ((AppException) e).getErrorCode());
		else
			error.put("code", Errors.UnknowError);
		
		ServiceLog.error(e);
		error.put("session", sessionId);
	}
	
	public void setError(String message, Throwable e)
	{
		setError(message);
		setError(e);
	}

	public void setError(String message)
	{
		error.put("session", sessionId);
		error.put("message", message);
	}
	
	/**
	 * The message text comes from PropertiesUtil.getError for this code.
	 */
	public void setError(int code)
	{
		setError(code, PropertiesUtil.getError(code));
	}

    public void setError(int code, String message)
    {
        error.put("session", sessionId);
        error.put("message", message);
        error.put("code", code);
    }

	public void setError(String message, String cause)
	{
		error.put("session", sessionId);
		error.put("message", message);
		error.put("cause", cause);
	}
	
	public boolean hasError()
	{
		return error.containsKey("session");
	}

	public Map<String, Object> getError()
	{
		return error;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
}
