/*
 * Adds rows of one fixed Table to the search engine through EAP.search, using this DAO's
 * datasource and the table's name. Before indexing, a row that lacks its primary key field gets
 * one generated from the table's key definition.
 */
package com.talromex.eap.metadata;

import com.talromex.eap.EAP;
import com.talromex.eap.index.SearchEngineException;

import java.util.Map;
import java.util.UUID;

class IndexDaoImpl extends AbstractDao implements IndexDao {

	private Table tableObj;
	
	IndexDaoImpl(String datasource, Table table) {
		super(datasource);
		this.tableObj = table;
	}

	@Override
	public void index(Map<String, Object> row) throws SearchEngineException{
		String pkId = "";
		String pkFieldName = tableObj.getPrimaryKey().getName();
		//判断主键字段是否存在，不存在则自动生成
		if( !row.containsKey(pkFieldName)){
			pkId = generatePrimaryKey(tableObj);
			// The generated key is written into the caller's map, so it is also part of the
			// indexed row.
			row.put(pkFieldName, pkId);
		}
		
		EAP.search.index(getDatasource(), tableObj.getName(), row);
	}

	/**
	 * 根据DDL，生成主键ID
	 */
	private String generatePrimaryKey(Table table) throws SearchEngineException{
		String generator = table.getPrimaryKey().getPkGenerator();
		// Only the exact, case-sensitive value "UUID" is supported, giving a random UUID string.
		// Any other generator raises SearchEngineException and the row is not indexed.
		if( generator.equals("UUID"))
			return UUID.randomUUID().toString();
		else throw new SearchEngineException("Schema of table(" 
					+ tableObj.getName() + ") not defined primary key Generator");
	}
	
}
