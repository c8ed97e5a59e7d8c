package com.talromex.eap.index.es;

class Elastic {
	/**
	 * Maps "int" and "numeric" to "String", "date" to "date", and passes any other type name
	 * through unchanged.
	 */
	static String type(String _type) {
		if (_type.equalsIgnoreCase("int") || _type.equalsIgnoreCase("numeric")) {
			return "String";
		} else if (_type.equalsIgnoreCase("date")) {
			return "date";
		} else {
			return _type;
		}
	}
}
