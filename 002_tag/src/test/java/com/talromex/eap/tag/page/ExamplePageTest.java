package com.talromex.eap.tag.page;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talromex.eap.tag.controller.WebAppServer;

import java.nio.file.Files;
import java.nio.file.Paths;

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
		// The operator has the menu, so the button renders as a link.
		String page = WebAppServer.get("/example.jsp", "operator");
		assertTrue(page, page.contains("<a id='sysManage' frameUrl='sys/manage.jsp' rel='sysManage'><img src='images/sys.png'/>系统管理</a>"));
		assertTrue(page, page.contains("columns.push({display: '厂商', name: 'VENDOR_NAME'});"));
		assertTrue(page, page.contains("url:'/portal/rest/grid/query?bean=vendor/list&datasource='"));
		// the tree's SQL stays in the session: the URL names the tree, its values URL-encoded
		assertTrue(page, page.contains("url:'/portal/rest/eaptag/tree/query?type=tree&rootId=&rootName=%E9%98%B2%E5%8C%BA&datasource=&levelWidth=2&treeId=areaTree',"));
		assertTrue(page, page.contains("$('#deptTree').ligerTree({"));
		assertTrue(page, page.contains("videoTreeTreeManager.loadData(node, '/portal/rest/eaptag/tree/loadchild?type=structure&nodeId='"));
		// folders are no leaves, so they expand and load their children
		assertTrue(page, page.contains("if(data.nodeType == '2') { \n             return false;"));
		// the combo box's tree is built on the server: structure nodes nest by ORG_CODE, 4 characters a level
		assertTrue(page, page.contains("\"text\":\"广东省\",\"indexnum\":1,\"complete\":false,\"hasChildren\":true,\"isexpand\":false,"
				+ "\"orgCode\":\"4400\",\"nodeFlag\":\"44\",\"nodeType\":\"2\",\"parentNodeType\":\"2\",\"children\":[{\"id\":\"2\",\"pid\":\"1\",\"text\":\"广州市\""));
	}

	@Test
	public void treeUrlsCarryAnAmpersandEncoded() throws Exception {
		// Written into the served folder at run time, so the container compiles it on first
		// request.
		Files.write(Paths.get("target/test-webapp/trees.jsp"), ("<%@ taglib uri=\"http://www.talromex.com/eap/tags\" prefix=\"eap\" %>"
				+ "<eap:tree id=\"t\" rootName=\"A&B\" sql=\"select 1\"/><eap:deptTree id=\"d\" treeRootName=\"A&B\"/>"
				+ "<eap:deptVideoTree id=\"v\" treeRootName=\"A&B\"/>").getBytes("UTF-8"));
		String page = WebAppServer.get("/trees.jsp");
		// All three tree tags must encode the "&" as %26 in their URLs.
		assertTrue(page, page.contains("&rootName=A%26B&datasource="));
		assertFalse(page, page.contains("A&B"));
	}

	@Test
	public void aUserWithoutTheMenuSeesTheFadedButton() throws Exception {
		String page = WebAppServer.get("/example.jsp", "guest");
		// Without the menu, the button is faded and carries no link.
		assertTrue(page, page.contains("<div class='button' style=';filter: alpha(opacity=30); -moz-opacity: 0.3; opacity: 0.3;'>\n<img src='images/sys.png'/>系统管理"));
		assertFalse(page, page.contains("<a id='sysManage'"));
	}
}
