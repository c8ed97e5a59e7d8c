/*
 * Looks up numbered messages in the com.talromex.eap.web.message resource bundle. The static
 * initializer loads the bundle once, after setting the JVM default locale to simplified Chinese,
 * which affects the whole process.
 */
package com.talromex.eap.util;

import java.util.Locale;
import java.util.ResourceBundle;

public class PropertiesUtil {
	private static final Locale defaultLocale = Locale.SIMPLIFIED_CHINESE;
	private static ResourceBundle messages = null;

	static {
		Locale.setDefault(defaultLocale);
		messages = ResourceBundle.getBundle("com.talromex.eap.web.message");
	}

	public static String getError(int icode) {
		String code = String.valueOf(icode);
		// An unknown code falls back to its own digits, so 404 returns the string 404.
		if (messages.containsKey(code))
			return messages.getString(code);
		else
			return code;
	}

	/**
	 * Unlike getError(int), a missing code throws MissingResourceException from getString.
	 */
	public static String getError(int code, String... replace) {
		String err = messages.getString(String.valueOf(code));
		for (int i = 0; i < replace.length; i++) {
			err = err.replace("?", replace[i]);
		}
		return err;
	}

	public static boolean containsErrorCode(int code) {
		return messages.containsKey(String.valueOf(code));
	}

	public static void main(String[] args) {
		System.out.println("123 ?".replace("?", "abc"));
	}
}
