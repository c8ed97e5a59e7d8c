/*
 * Grid provider variant whose SQL builders receive the request context and whose queries use
 * DaoFactory's context-based paging template. The no-argument builders are stubbed to return null,
 * so subclasses implement only the context versions. getData marks the request as paged, picks a
 * template by whether count SQL is present, and runs the query with the collected parameters. As
 * IPageSubQuery it wraps SQL with the inherited paging decorator.
 */
package com.talromex.eap.tag.grid;

import com.talromex.eap.jdbc.DaoFactory;
import com.talromex.eap.jdbc.IFieldRender;
import com.talromex.eap.jdbc.IPageJdbcTemplate;
import com.talromex.eap.jdbc.PageQueryResult;
import com.talromex.eap.pico.annotation.LocalComponent;
import com.talromex.eap.pico.annotation.QueryService;
import com.talromex.eap.util.StringUtil;
import com.talromex.eap.web.RequestContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@LocalComponent(id = "eap/queryService")
public abstract class GridDataProviderEx extends GridDataProvider implements IPageSubQuery {
    /**
     * These fields hide the parent's private fields of the same name; the overridden getData,
     * addOptionalStatement, getOptionalStatement and addFieldRender all work on these copies.
     */
    private String querySQL;
    private String countSQL;
    private StringBuffer optionalStatement = new StringBuffer();
    private IPageJdbcTemplate template;
    private Map<String, IFieldRender> fieldRenders = new HashMap<String, IFieldRender>();

    @Override
    protected String buildCountSQL() {
        return null;
    }

    @Override
    protected String buildQuerySQL() {
        return null;
    }

    protected abstract String buildQuerySQL(RequestContext context);

    protected abstract String buildCountSQL(RequestContext context);

    @Override
    @QueryService(id = "getData")
    public PageQueryResult getData(RequestContext context) {
        prepare(context);
        querySQL = buildQuerySQL(context);
        countSQL = buildCountSQL(context);
        // The paged flag is put on the request before the template is obtained from the context.
        context.putParameter("isPaged", "true");
        if (StringUtil.isNull(countSQL)) {
            template = new DaoFactory().getPageTemplate(context);
        } else {
            template = new DaoFactory().getPageTemplate(context, countSQL);
        }

        // Attaches only renders added through this class's addFieldRender; the inherited
        // getFieldRenders returns the parent's separate map.
        Iterator<String> iter = fieldRenders.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            IFieldRender value = fieldRenders.get(key);
            template.addFieldRender(value, key);
        }
        if (parameters.isEmpty()) {
            return template.queryForList(querySQL, getDSName());
        } else {
            return template.queryForList(querySQL, getDSName(), parameters.toArray(new Object[parameters.size()]));
        }
    }

    @Override
    public String buildPagedSubQuery(RequestContext context, String sql) {
        return createPagingSubQuery(context, sql);
    }

    @Override
    protected void addOptionalStatement(String statement) {
        optionalStatement.append(statement);
    }

    @Override
    protected String getOptionalStatement() {
        return optionalStatement.toString();
    }

    @Override
    protected void addFieldRender(IFieldRender render, String... fields) {
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                fieldRenders.put(fields[i], render);
            }
        }
    }
}
