/*
 * Template for a paged query service registered as a local component. Subclasses supply the row
 * list and the total count, and getData joins the two into a PageQueryResult.
 */
package com.talromex.eap.mybatis;

import com.talromex.eap.jdbc.PageQueryResult;
import com.talromex.eap.pico.annotation.LocalComponent;
import com.talromex.eap.pico.annotation.QueryService;
import com.talromex.eap.web.RequestContext;

import java.util.List;
import java.util.Map;

@LocalComponent(id="eap/mybatisDataProvider")
public abstract class MybatisDataProvider {

	protected abstract List<Map<String,Object>> getQueryList(RequestContext 	requestContext);
	
	protected abstract long getQueryCount(RequestContext 	requestContext);
	
	@QueryService(id="getData")
    public PageQueryResult getData(RequestContext 	requestContext){

        // The list is fetched before the count, both from the same RequestContext, so any paging
        // or filter values it carries apply to both.
        List<Map<String,Object>> resultSet=getQueryList(requestContext);
        long count=getQueryCount(requestContext);
        return new PageQueryResult(count,resultSet);
    }
}
