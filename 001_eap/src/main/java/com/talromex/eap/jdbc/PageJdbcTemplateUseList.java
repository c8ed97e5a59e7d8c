/*
 * Runs a query whose SQL is rewritten by PageQueryDecorator with the module and data source name,
 * then pages the rows in memory. Rows go through DefaultRowMapper when field renderers are set, or
 * come back as plain maps otherwise. The count field is filled while slicing, so
 * getCurrentPageData must run before the PageQueryResult is built.
 */
package com.talromex.eap.jdbc;

import com.talromex.eap.web.RequestContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class PageJdbcTemplateUseList extends PageJdbcTemplate {
	
	private long count=0;
	
	
	PageJdbcTemplateUseList(RequestContext context) {
		super(context,"",null);
	}
	
	PageJdbcTemplateUseList(RequestContext context,String dsName) {
		super(context,dsName,null);
	}
	
	
	/**
	 * 说明：执行SQL查询（先执行setMaxRows控制数，再截取当前页数据）
	 * @param sql
	 * @param dsName
	 * @param args
	 * @return 
	 */
	@Override
	public PageQueryResult queryForList(String sql, String dsName,Object ...args) {		
		sql = PageQueryDecorator.createQuerySetMaxRow(super.module, dsName, sql);	
		List<Map<String,Object>> result = Collections.emptyList();
		if (fieldRenders!=null && !fieldRenders.isEmpty()) {					
			RowMapper<Map<String,Object>> rowMapper = new DefaultRowMapper(fieldRenders);
			result = super.jdbc.query(sql,args, rowMapper);
		} else {			
			result = super.jdbc.queryForList(sql,args);
		}
		// getCurrentPageData sets the total to the number of rows returned before cutting the page.
		result = getCurrentPageData(result);
		return new PageQueryResult(count,result);
	}
	
	/**
	 * 根据查询结果，获取指定页的数据
	 * @param result
	 * @return
	 */
	private List<Map<String,Object>> getCurrentPageData(List<Map<String,Object>> result){
		int count = result.size();
		this.count = count;
		//起始 
		int fromIndex = (pageNo-1)*pageSize;
		//终始
		int toIndex = pageNo*pageSize;
		if(toIndex>count){
			toIndex=count; 
		}
		if(fromIndex>toIndex){
			fromIndex=toIndex;
		}
		// subList returns a view over the full result list, not a copy.
		return result.subList(fromIndex, toIndex);
	}
}
