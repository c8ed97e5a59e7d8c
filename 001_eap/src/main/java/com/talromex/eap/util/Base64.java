package com.talromex.eap.util;

/**
 * Base64 decoding; line breaks and other characters outside the Base64 alphabet are skipped.
 */
public class Base64 {

	/**
	 * Decodes Base64 text to bytes; throws IllegalArgumentException for malformed input.
	 */
	public static byte[] decode(String s) {
		// The MIME decoder skips line breaks and characters outside the alphabet; the basic
		// decoder would reject them.
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
