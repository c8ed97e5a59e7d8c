/*
 * Checked exception carrying a message about a schema definition problem.
 */
package com.talromex.eap.metadata;

public class SchemaDefinedException extends Exception {

	private static final long serialVersionUID = 6084888161967011135L;

	public SchemaDefinedException(String error) {
		super(error);
	}
	
}
