/*
 * Base for server-side grid queries. Subclasses supply the row SQL and an optional count SQL,
 * collect bind parameters and SQL fragments, and register field renders. getData, exposed as the
 * getData query service, runs prepare, builds both statements, takes a paging template from
 * DaoFactory for the data source, attaches every render and runs the query with the parameters.
 * SQL, template, fragments and renders sit in instance fields, so they persist on the provider
 * between calls.
 */
package com.talromex.eap.tag.grid;

import com.talromex.eap.jdbc.DaoFactory;
import com.talromex.eap.jdbc.IFieldRender;
import com.talromex.eap.jdbc.IPageJdbcTemplate;
import com.talromex.eap.jdbc.PageQueryDecorator;
import com.talromex.eap.jdbc.PageQueryResult;
import com.talromex.eap.pico.annotation.LocalComponent;
import com.talromex.eap.pico.annotation.QueryService;
import com.talromex.eap.tag.base.ParameterQueryProvider;
import com.talromex.eap.util.StringUtil;
import com.talromex.eap.web.RequestContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@LocalComponent(id = "eap/queryService")
public abstract class GridDataProvider extends ParameterQueryProvider {
    private String querySQL;
    private String countSQL;
    /**
     * Null unless a subclass calls setDatasource; it is passed as-is to DaoFactory and to the
     * query.
     */
    private String dsName = null;
    /**
     * Fragments accumulate across calls; nothing in this class clears them.
     */
    private StringBuffer optionalStatement = new StringBuffer();
    private IPageJdbcTemplate template;
    private Map<String,IFieldRender> fieldRenders = new HashMap<String,IFieldRender>();
    
    protected abstract String buildQuerySQL();
    
    protected abstract String buildCountSQL();
    
    protected String createPagingSubQuery(RequestContext context,String sql){
        return PageQueryDecorator.createPagedQuery(context, getDSName(), sql);
    }
    
    @QueryService(id = "getData")
    public PageQueryResult getData(RequestContext context) {
        prepare(context);
        querySQL = buildQuerySQL();
        countSQL = buildCountSQL();
        // With no count SQL the list-based template is used; otherwise the count SQL is handed to
        // the template.
        if(StringUtil.isNull(countSQL)){
            template = new DaoFactory().getPageTemplateUseList(context, getDSName());
        }else{
            template = new DaoFactory().getPageTemplate(context, getDSName(),countSQL);
        }
        Iterator<String> iter = fieldRenders.keySet().iterator();
        while(iter.hasNext()){
            String key = iter.next();
            IFieldRender value = fieldRenders.get(key);
            template.addFieldRender(value, key);
        }
        // With no parameters the query runs without an argument array; otherwise they go in
        // insertion order to match the placeholders.
        if(parameters.isEmpty()){
            return template.queryForList(querySQL, getDSName());
        }else{
            return template.queryForList(querySQL, getDSName(),parameters.toArray(new Object[parameters.size()]));
        }
    }
    
    protected void addOptionalStatement(String statement) {
        optionalStatement.append(statement);
    }
    
    protected String getOptionalStatement() {
        return optionalStatement.toString();
    }
    
    protected Map<String,IFieldRender> getFieldRenders(){
    	return fieldRenders;
    }
    
    /**
     * One render can cover several fields, e.g. addFieldRender(r, "A", "B") maps both to r; a
     * later render for the same field replaces the earlier one, and a null array adds nothing.
     */
    protected void addFieldRender(IFieldRender render, String... fields){
        if(fields != null){
            for(int i=0; i<fields.length; i++){
                fieldRenders.put(fields[i], render);
            }
        }
    }
    
    protected String getDSName(){
        return dsName;
    }
    
    protected void setDatasource(String dsName){
        this.dsName = dsName;
    }
}
