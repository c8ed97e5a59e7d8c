/*
 * Checked exception holding only a message, which getMessage returns from its own field.
 */
package com.talromex.eap.index;

public class SearchEngineException extends Exception {

	private String error;
	private static final long serialVersionUID = 489878136398127195L;

	public SearchEngineException(String error) {
		this.error = error;
	}
	
	@Override
	public String getMessage(){
		return error;
	}

}
