/*
 * Contract for adding one row to a search index.
 */
package com.talromex.eap.metadata;

import com.talromex.eap.index.SearchEngineException;

import java.util.Map;

interface IndexDao  {

	/**
	 * 索引
	 */
	void index(Map<String, Object> row) throws SearchEngineException;

}
