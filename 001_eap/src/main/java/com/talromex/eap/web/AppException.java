/*
 * Checked exception that keeps its own message, cause and numeric error code in fields instead of
 * passing them to Exception, so the overridden getters return these fields rather than the
 * superclass values.
 */
package com.talromex.eap.web;

public class AppException extends Exception
{
	private static final long serialVersionUID = 1L;
	private String message;
	private Throwable cause;
	/**
	 * Stays 0 unless a constructor taking a code is used.
	 */
	protected int errorCode = 0;
	
	public AppException(String message)
	{
		this.message = message;
	}
	
	public AppException(int errorCode)
	{
		this.errorCode = errorCode;
		this.message = Errors.getMessage(errorCode);
	}

    public AppException(int errorCode, String message)
    {
        this.errorCode = errorCode;
        this.message = message;
    }

	/**
	 * Copies the wrapped exception's message and its cause, not the wrapped exception itself, and
	 * leaves the error code at 0.
	 */
	public AppException(Exception e)
	{
		this.message = e.getMessage();
		this.cause = e.getCause();
	}
	
	@Override
	public Throwable getCause()
	{
		return cause;
	}
	
	@Override
	public String getMessage()
	{
		return message;
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
}
