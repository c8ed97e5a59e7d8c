/*
 * Supplies tree nodes for defense areas: each distinct code and name pair, ordered by code, with
 * DEFENSE_CODE as node id and DEFENSE_NAME as node text.
 */
package com.talromex.eap.tag.tree;

import com.talromex.eap.web.RequestContext;

public class DefenseAreaTreeDataProvider extends TreeDataProvider {

	@Override
	protected String buildQuerySQL() {
		return "select distinct d.DEFENSE_CODE, d.DEFENSE_NAME from DEFENSE_AREA d order by d.DEFENSE_CODE";
	}

	@Override
	protected String setNodeIdFieldName() {
		return "DEFENSE_CODE";
	}

	@Override
	protected String setNodeTextFieldName() {
		return "DEFENSE_NAME";
	}

	/**
	 * The query has no placeholders, so no parameters are added here.
	 */
	@Override
	protected void prepare(RequestContext context) {
		
	}

}
