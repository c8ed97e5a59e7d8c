/*
 * Holds one thread's pending batch as two parallel lists, where paramList entry i belongs to
 * sqlList entry i. It also keeps the row and DaoOperation of the last change queued for auditing.
 */
package com.talromex.eap.metadata;

import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class JdbcContext {
	
	private List<String> sqlList = new ArrayList<String>();
	private List<Object[]> paramList = new ArrayList<Object[]>();
	private Map<String, Object> data;
	private DaoOperation operation;
	
	List<String> getSqlList() {
		return sqlList;
	}
	List<Object[]> getParamList() {
		return paramList;
	}
	void setRow(Map<String, Object> data){
		this.data = data;
	}
	void setOperation(DaoOperation operation){
		this.operation = operation;
	}
	
	DaoOperation getOperation() {
		return operation;
	}
	@Override
	public String toString() {
		int i = 0;
		for( String sql: sqlList ){
			ServiceLog.debug( StringUtil.traceSql(sql, paramList.get(i++)) );
		}
		return sqlList.toString();
	}
	
	public Map<String, Object> getRow(){
		return data;
	}
}
