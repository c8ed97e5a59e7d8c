package com.talromex.eap.tag.tree;

import com.talromex.eap.jdbc.dialect.Dialect;
import com.talromex.eap.jdbc.dialect.DialectFactory;
import com.talromex.eap.web.RequestContext;

/**
 * Shows only the departments on the current user's branch: the ones that are ancestors or
 * descendants of the user's department code.
 */
public class DeptTreeDataProvider extends TreeDataProvider {
	private String module;

	@Override
	protected String buildQuerySQL() {
		// The module's dialect joins the code and '%'. It matches departments whose code is a
		// prefix of the user's code, or has the user's code as its prefix.
		Dialect dialect = DialectFactory.getDialect(module, "");
		String sql = "select distinct d.DEPT_CODE, d.DEPT_NAME, d.LAT, d.LNG, d.GPS_USER_NUM, d.GPS_CAR_NUM from SYS_DEPT d, SYS_USER u "
				+ "where (d.DEPT_CODE like " + dialect.concat("u.DEPT_CODE", "'%'") + " or u.DEPT_CODE like " + dialect.concat("d.DEPT_CODE", "'%'") + ") and u.USER_CODE = ? order by d.DEPT_CODE";
		return sql;
	}

	@Override
	protected String setNodeIdFieldName() {
		return "DEPT_CODE";
	}

	@Override
	protected String setNodeTextFieldName() {
		return "DEPT_NAME";
	}

	@Override
	protected void prepare(RequestContext context) {
		// Binds the single ? placeholder in the query, so the order of parameters has to match the
		// SQL.
		this.module = context.getModule();
		this.addParameter(context.getUserCode());
	}
	
	public static void main(String[] args) {
		System.setProperty("EAP_HOME", "E:/tomcat-7.0.40");
		System.setProperty("ECLIPSE_HOME", "D:/eclipse");
		System.setProperty("EAP_DEBUG", "true");
		
		RequestContext context = new RequestContext(null);
		context.setModule("uscp");
		new DeptTreeDataProvider().getData(context, true);
	}

}
