package com.talromex.eap.tag.page;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talromex.eap.tag.controller.WebAppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The README's example page through the JSP container, for a user with and one without the menu. */
public class ExamplePageTest {

	@BeforeClass
	public static void start() throws Exception {
		WebAppServer.start();
	}

	@Test
	public void eachTagRendersForThePagesUser() throws Exception {
		String page = WebAppServer.get("/example.jsp", "operator");
		assertTrue(page, page.contains("<a id='sysManage' frameUrl='sys/manage.jsp' rel='sysManage'><img src='images/sys.png'/>系统管理</a>"));
		assertTrue(page, page.contains("columns.push({display: '厂商', name: 'VENDOR_NAME'});"));
		assertTrue(page, page.contains("url:'/portal/rest/grid/query?bean=vendor/list&datasource='"));
		assertTrue(page, page.contains("url:'/portal/rest/eaptag/tree/query?type=tree&rootId=&rootName=防区"));
		assertTrue(page, page.contains("$('#deptTree').ligerTree({"));
		assertTrue(page, page.contains("videoTreeTreeManager.loadData(node, '/portal/rest/eaptag/tree/loadchild?type=structure&nodeId='"));
		// the combo box's tree is built on the server: structure nodes nest by ORG_CODE, 4 characters a level
		assertTrue(page, page.contains("\"text\":\"广东省\",\"indexnum\":1,\"complete\":false,\"hasChildren\":true,\"isexpand\":false,"
				+ "\"orgCode\":\"4400\",\"nodeFlag\":\"44\",\"nodeType\":\"2\",\"parentNodeType\":\"2\",\"children\":[{\"id\":\"2\",\"pid\":\"1\",\"text\":\"广州市\""));
	}

	@Test
	public void aUserWithoutTheMenuSeesTheFadedButton() throws Exception {
		String page = WebAppServer.get("/example.jsp", "guest");
		assertTrue(page, page.contains("<div class='button' style=';filter: alpha(opacity=30); -moz-opacity: 0.3; opacity: 0.3;'>\n<img src='images/sys.png'/>系统管理"));
		assertFalse(page, page.contains("<a id='sysManage'"));
	}
}
