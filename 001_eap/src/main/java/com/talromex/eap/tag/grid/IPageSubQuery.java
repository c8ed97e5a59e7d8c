/*
 * Contract for wrapping a SQL statement in a paged subquery for a request.
 */
package com.talromex.eap.tag.grid;

import com.talromex.eap.web.RequestContext;

public interface IPageSubQuery {
    public String buildPagedSubQuery(RequestContext context, String sql);
}
