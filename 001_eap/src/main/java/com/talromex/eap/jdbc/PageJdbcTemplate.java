/*
 * Runs a paged list query whose paging settings come from the request. The constructor reads
 * pageSize, pageNo, sort and isPaged from the RequestContext and builds a JdbcTemplate on an
 * EAPDataSource for the request's module. queryForList runs the count SQL given at construction to
 * get the total, then runs the row query. Rows go through the registered field renderers when any
 * exist, and both results are returned in a PageQueryResult.
 */
package com.talromex.eap.jdbc;

import com.talromex.eap.web.RequestContext;

import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class PageJdbcTemplate implements IPageJdbcTemplate {

	private String sort = null;

	private String countSQL;

	protected String module;

	protected int pageSize;

	protected int pageNo;

	protected JdbcTemplate jdbc;

	protected Map<String, IFieldRender> fieldRenders;

	private boolean isPaged = false;

	PageJdbcTemplate(RequestContext context, String countSQL) {
		this(context, "", countSQL);
	}

	PageJdbcTemplate(RequestContext context, String dsName, String countSQL) {
		jdbc = new SimpleJdbcTemplate(new EAPDataSource(context.getModule(), dsName));
		jdbc.setQueryTimeout(SimpleJdbcTemplate.QUERY_TIMEOUT);
		// A missing or non-numeric pageSize or pageNo throws NumberFormatException here.
		pageSize = Integer.parseInt((String) context.getParameter("pageSize"));
		pageNo = Integer.parseInt((String) context.getParameter("pageNo"));
		sort = (String) context.getParameter("sort");
		this.module = context.getModule();
		this.countSQL = countSQL;
		// True only when the parameter is "true" in any letter case.
		isPaged = "true".equalsIgnoreCase((String) context.getParameter("isPaged"))?true:false;
	}

	@Override
	public void addFieldRender(IFieldRender render, String... fields) {
		if (fieldRenders == null) {
			fieldRenders = new HashMap<String, IFieldRender>();
		}
		for (String field : fields) {
			// A later render registered for the same field replaces the earlier one.
			fieldRenders.put(field, render);
		}
	}

	@Override
	public PageQueryResult queryForList(String sql, String dsName, final Object... params) {
		// When isPaged is false, PageQueryDecorator rewrites sql into a paged query; when it is
		// true, sql runs as given.
		if(!isPaged)
		sql = PageQueryDecorator.createQuery(module,dsName,sql, pageSize, pageNo, sort);
		// The count SQL is bound with the same params as the row query, so its placeholders must
		// match them.
		long count = jdbc.queryForObject(countSQL, params, Long.class);
		if (fieldRenders == null || fieldRenders.isEmpty()) {
			return new PageQueryResult(count, jdbc.queryForList(sql,params));
		} else {
			RowMapper<Map<String, Object>> rowMapper = new DefaultRowMapper(fieldRenders);
			return new PageQueryResult(count, jdbc.query(sql,params,rowMapper));
		}
	}
}
