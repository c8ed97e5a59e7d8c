/*
 * Stores one RequestContext per thread in a ThreadLocal; getContext returns null on a thread where
 * none was set, or after remove.
 */
package com.talromex.eap.web;

public class SessionContext
{
	private static ThreadLocal<RequestContext> context = new ThreadLocal<RequestContext>();
	
	public static void setContext(RequestContext ctx)
	{
		context.set(ctx);
	}

	public static RequestContext getContext()
	{
		return context.get();
	}
	
	public static void remove()
	{
		context.remove();
	}
}
