package com.talromex.eap.tag.base;

import com.talromex.eap.web.RequestContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the query providers: prepare fills the bind parameters, in the order of the ? marks of
 * the provider's SQL.
 */
public abstract class ParameterQueryProvider {

	/**
	 * Values for the ? placeholders, in order.
	 */
	protected List<Object> parameters = new ArrayList<Object>();

	/**
	 * Reads the request and adds the bind parameters the query needs.
	 */
	protected abstract void prepare(RequestContext context);

	/**
	 * Position is the only link between a value and its ? mark, so calls must follow the order of
	 * the marks in the SQL.
	 */
	protected void addParameter(Object value) {
		parameters.add(value);
	}
}
