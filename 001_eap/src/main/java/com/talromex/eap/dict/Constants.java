/*
 * Exposes one shared instance each of Modules, GbDeviceCode and GBPlatform.
 */
package com.talromex.eap.dict;

public class Constants {
	public static final Modules module = new Modules();
	
	public static final GbDeviceCode gbCode = new GbDeviceCode();
	
	public static final GBPlatform gbPlatform = new GBPlatform();
}
