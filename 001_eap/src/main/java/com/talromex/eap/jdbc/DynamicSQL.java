package com.talromex.eap.jdbc;

import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.util.StringUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 动态SQL功能,支持命名参数和可选内容
 * 
 * -命名参数:
 * 例: select c1 from table where c2=:p_c2 and c3 like  :p_c3||'%'
 * 
 * p_c2和p_c3即为命名参数，在执行时，分别会被替换为{'p_c2','p_c3'}作为查询参数,
 *  转换成最终的SQL为：select c1 from table where c2=? and c3 like ?||'%'
 * 	其中参数'p_c2','p_c3'
 *  
 *  
 * -可选参数:
 * 例: select c1 from table where 1=1 #{and c2=:p_c2} #{and c3 like :p_c3||'%'}
 * 
 * #{and c2=:p_c2} 和#{and c3 like :p_c3||'%'}即为可选部分，会被作为一个整体，作为
 * 查询SQL的一部分
 * 
 * 在执行时，如果存在p_c2和p_c3则生成：
 * select c1 from table where 1=1 and c2=? and c3 like ?||'%'
 * 参数为{p_c2,p_c3}
 * 否则：select c1 from table where 1=1 
 * 参数为{}
 * 
 *
 */
public class DynamicSQL {
		private JdbcTemplate jdbc;
		private String module;
		
		public DynamicSQL(String module)
		{
			this.module=module;
			jdbc=new DaoFactory().getTemplate(module);
		}
		
		public DynamicSQL(String module,String dsName)
		{
			this.module=module;
			jdbc=new DaoFactory().getTemplate(module,dsName);
		}
		
		public List queryForList(String sql,Map<String, Object> params){
			ParsedSql psql = NamedParameterUtil.prepare(sql);
	    	// Optional #{...} sections are kept or dropped depending on which names are present in
	    	// params.
	    	String ql = psql.getSql(params);
			Object[] args = psql.getParamters(params);
			// The log shows the original named SQL with the bound arguments.
			ServiceLog.debug(StringUtil.traceSql(sql,args));
			return jdbc.queryForList(ql, args);
		}
		
		public Map queryForMap(String sql,Map<String, Object> params){
			ParsedSql psql = NamedParameterUtil.prepare(sql);
	    	String ql = psql.getSql(params);		
			Object[] args = psql.getParamters(params);		
			ServiceLog.debug(StringUtil.traceSql(sql,args));
			return jdbc.queryForMap(ql, args);
		}

		/**
		 * Needs Integer pageSize and pageNo plus a String sort in params; a missing key raises
		 * SQLException and a wrong type raises ClassCastException.
		 */
		public List pageQueryForList(String sql,String dsName,Map<String, Object> params) throws SQLException{
			if(!(params.containsKey("pageSize")&&
				params.containsKey("pageNo")
				&& params.containsKey("sort"))){
				throw new SQLException("pageSize|pageNo|sort should be setted while execute PageQuery!");
			}
			
			   int pageSize = ((Integer)params.get("pageSize")).intValue();
			   int pageNo = ((Integer)params.get("pageNo")).intValue();	
			   String sort=(String)params.get("sort");
			   // The paging wrapper is applied before named parameters are parsed, so the wrapper
			   // may use named parameters too.
			   sql=PageQueryDecorator.createQuery(module,dsName,sql,pageSize,pageNo,sort);			
			   ParsedSql psql = NamedParameterUtil.prepare(sql);
		    	String ql = psql.getSql(params);
				Object[] args = psql.getParamters(params);			
				ServiceLog.debug(StringUtil.traceSql(sql,args));
			   return jdbc.queryForList(ql, args);
		}

		/**
		 * Manual test entry that sets EAP_HOME, EAP_DEBUG and ECLIPSE_HOME before running a query
		 * against the afModules module.
		 */
		public static void main(String[] args) {
			System.setProperty("EAP_HOME", "d:/openEAP");
			System.setProperty("EAP_DEBUG","true");
			System.setProperty("ECLIPSE_HOME","e:/eclipse");
	   		String sql="select * from SURVEIL_INFO where SURVEIL_ID like :fa #{and FLOW_NAME like :FLOW_NAME}";
	   		Map<String, Object> params=new HashMap<String, Object>();
	   		params.put("fa","1%");
	   		
	   		System.out.println(new DaoFactory().getDynamicSQL("afModules").queryForList(sql, params));
		}

}
