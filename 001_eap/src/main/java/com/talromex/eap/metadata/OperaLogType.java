/*
 * Integer codes for audit log kinds; DaoProxy defaults to MAINTAIN_OPERA.
 */
package com.talromex.eap.metadata;

public class OperaLogType {
	public static final int SYSTEM_OPERA = 1; //系统日志
	public static final int MAINTAIN_OPERA = 2; //维护日志
}
