/*
 * Supplies vendor option lists as value/text rows to request handlers. The rows come from
 * VENDOR_INFO joined to its asset-type relations and are limited to VENDOR_TYPE 1. Each method
 * writes its result into the response under the elementId request parameter.
 */
package com.talromex.eap.dict.vendor;

import com.talromex.eap.EAP;
import com.talromex.eap.web.RequestContext;

public class VendorList {
	
	/**
	 * distinct collapses a vendor that has several asset-type relations into one option row.
	 */
	private String sql="select distinct v.ID value, v.VENDOR_NAME text from VENDOR_INFO v  "
			   +"right join VENDOR_ASSETSTYPE_REL va on v.ID=va.VENDOR_ID "
			   +" where v.VENDOR_TYPE = 1";
	
	public void getAll(RequestContext context){
		String elementId = (String)context.getParameter("elementId");
		Object ret = EAP.jdbc.getTemplate()
			.queryForList(sql);
		context.getResponse().putData(elementId, ret);
	}
	
	public void getByTypeId(RequestContext context){
		String elementId = (String)context.getParameter("elementId");
		String typeId = (String)context.getParameter("typeId");
		// Adds a type filter to the shared base query, and the typeId value is bound as a
		// parameter, not concatenated into the text.
		String sql = this.sql + " and va.TYPE_ID = ?";
		Object ret = EAP.jdbc.getTemplate()
				.queryForList(sql, typeId);
		context.getResponse().putData(elementId, ret);
	}
}
