/*
 * Supplies department tree nodes limited to the current user's branch. A department matches when
 * its code starts with the user's department code or the user's code starts with its code, which
 * covers units above and below the user's own. DEPT_CODE is the node id and DEPT_NAME the text;
 * the location and GPS count columns also come back in each row.
 */
package com.talromex.eap.tag.tree;

import com.talromex.eap.web.RequestContext;

public class DeptTreeDataProvider extends TreeDataProvider {

	@Override
	protected String buildQuerySQL() {
		// The + joins strings inside the SQL, so the database must accept + for string
		// concatenation. Example: for user department 00010002, both 0001 and 000100020003 match.
		return "select distinct d.DEPT_CODE, d.DEPT_NAME, d.LAT, d.LNG, d.GPS_USER_NUM, d.GPS_CAR_NUM from SYS_DEPT d, SYS_USER u "
				+ "where (d.DEPT_CODE like u.DEPT_CODE + '%' or u.DEPT_CODE like d.DEPT_CODE + '%') and u.USER_CODE = ? order by d.DEPT_CODE";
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
		// Binds the user code to the query's single placeholder; without it the query has nothing
		// to compare USER_CODE with.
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
