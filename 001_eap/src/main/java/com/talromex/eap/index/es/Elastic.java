package com.talromex.eap.index.es;

class Elastic {
	/**
	 * Maps "int", "numeric" and "string" to "keyword", "date" to "date", and any other type name
	 * to its lower-case Elasticsearch 5.6 name ("Integer" to "integer").
	 */
	static String type(String _type) {
		if (_type.equalsIgnoreCase("int") || _type.equalsIgnoreCase("numeric") || _type.equalsIgnoreCase("string")) {
			return "keyword";
		} else if (_type.equalsIgnoreCase("date")) {
			return "date";
		} else {
			return _type.toLowerCase();
		}
	}
}
