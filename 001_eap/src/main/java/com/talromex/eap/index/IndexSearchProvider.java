/*
 * Serves as a base for request-driven index searches. A subclass implements prepare and sets the
 * table and index names through the protected setters. getData reads the paging values from the
 * request and calls prepare. It then adds an equality criterion for each schema field of the table
 * that has a non-empty, non-excluded request value, and sends the query through the searcher given
 * at construction.
 */
package com.talromex.eap.index;

import com.talromex.eap.EAP;
import com.talromex.eap.jdbc.PageQueryResult;
import com.talromex.eap.metadata.Field;
import com.talromex.eap.metadata.Table;
import com.talromex.eap.util.StringUtil;
import com.talromex.eap.web.RequestContext;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class IndexSearchProvider {
	private String indexName;
	private String[] indexNames;
	private String tableName;
	/**
	 * This is the separator used to put several values for one field into a single request
	 * parameter.
	 */
	private String splitFlag = ",";
	/**
	 * getData never turns these names into criteria, even when the request contains them.
	 */
	private Set<String> excludedColumns = new HashSet<String>();
	private LuceneIndexer searcher;
	
	public IndexSearchProvider(LuceneIndexer searcher) {
		this.searcher = searcher;
	}
	
	protected void setIndexName(String indexName) {
		this.indexName = indexName;
	}
	
	protected void setIndexNames(String[] indexNames) {
		this.indexNames = indexNames;
	}
	
	protected void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	public abstract void prepare(RequestContext context, Query query) throws Exception;
	
	protected void addExcluedColumns(String ...columns) {
		for(String column:columns) {
			excludedColumns.add(column);
		}
	}
	
	protected PageQueryResult getData(RequestContext context) throws Exception {
		Map<String, Object> params = context.getParameters();
		// The pageNo and pageSize parameters are required: a missing one throws
		// NullPointerException, and a non-numeric one throws NumberFormatException.
		int pageNo = Integer.valueOf(params.get("pageNo").toString());
		int pageSize = Integer.valueOf(params.get("pageSize").toString());
		Query query = new Query(pageNo, pageSize);
		// prepare runs before getSchemaFields reads tableName, so a subclass can still set the
		// table and index names here.
		this.prepare(context, query);
		List<Field> fields = getSchemaFields();
		for (Field each : fields) {
			if (params.containsKey(each.getName())
					&& !excludedColumns.contains(each.getName())) {
				//判断字段值是否为空
				if (StringUtil.isObjectNull(params.get(each.getName()))) {
					continue;
				}
				// The value must be a String, or a ClassCastException follows. For example, "a,b"
				// becomes ["a","b"] in one criterion that matches either value.
				String[] values = ((String) params.get(each.getName()))
						.split(splitFlag);
				query.addEqualCriteria(each.getName(), values);
			}
		}
		// indexName takes precedence, and indexNames is used only while indexName is null.
		return indexName==null?searcher.query(indexNames, tableName, query):searcher.query(indexName, tableName, query);
	}
	
	/**
	 * This throws SearchEngineException when EAP.schema has no entry for tableName.
	 */
	private List<Field> getSchemaFields() throws SearchEngineException {// 获取表格字段
		Table conf = EAP.schema.get(tableName);
		if (EAP.schema.contains(tableName))
			return conf.getFields();
		else
			throw new SearchEngineException("Schema.xml 未包含指定的 table ： "
					+ tableName);
	}
}
