package com.talromex.eap.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password digest helpers.
 */
public class DESCrypt {

	/**
	 * MD5 of the UTF-8 bytes of the text as 32 lower-case hex characters (the form stored in
	 * SYS_USER.PASSWORD); null for null.
	 */
	public static String md5(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// High nibble first. forDigit gives lower-case letters, so the text always matches
				// the lower-case stored form.
				sb.append(Character.forDigit((b >> 4) & 0xF, 16));
				sb.append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException("MD5 is not available", e);
		}
	}
}
