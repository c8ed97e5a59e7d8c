package com.talromex.eap.core.app;

import java.lang.reflect.Field;
import java.util.Properties;

/** Points one setting of a module at a server a test started, as if the module's file said so. */
public class TestSettings {
	/**
	 * Reflection reaches AppHandle's private items field, and the value is set in the Properties
	 * of the handle that getHandle returns.
	 */
	public static void set(String module, String key, String value) throws Exception {
		Field items = AppHandle.class.getDeclaredField("items");
		items.setAccessible(true);
		((Properties) items.get(AppHandle.getHandle(module))).setProperty(key, value);
	}
}
