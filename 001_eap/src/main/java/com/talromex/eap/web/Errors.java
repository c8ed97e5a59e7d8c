/*
 * Numeric error codes whose text is looked up by code through PropertiesUtil.getError.
 */
package com.talromex.eap.web;

import com.talromex.eap.util.PropertiesUtil;

public class Errors
{
	public static int SessionTimeout = 403;
	public static int UnknowError = 1001;
	public static int UndefinedServiceError = 1002;
	public static int InvalidUserOrPassword = 1003;
	
	public static String getMessage(int code)
	{
		return PropertiesUtil.getError(code);
	}
}
