/*
 * Unchecked exception for an unknown file type; getMessage ignores any superclass message and
 * returns one fixed text.
 */
package com.talromex.eap.blob;

/**
 * 未知文件类型异常
 * 
 */
public class UnknownFileTypeException extends RuntimeException {
	private static final long serialVersionUID = 3980531619058154219L;
	private static final String message = "未知的文件类型异常";

	@Override
	public String getMessage() {
		return message;
	}
}
