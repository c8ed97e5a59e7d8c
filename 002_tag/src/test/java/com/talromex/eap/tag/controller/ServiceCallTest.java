/*
 * Calls services through the /rest/rc, /rest/ui, /rest/v6 and /rest/mx entries of the embedded web
 * app, with and without a signed-in user. It checks the answers, the error codes, the operation
 * log, and the choice among overloaded methods registered by name.
 */
package com.talromex.eap.tag.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talromex.eap.EAP;
import com.talromex.eap.pico.ILocalComponent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Service calls over /rest as a browser or another system makes them. */
public class ServiceCallTest {

	/**
	 * Two overloads share one name, so a service registered by method name has to pick one by
	 * argument type.
	 */
	public static class Echo {
		public String echo(String s) { return "s" + s; }
		public String echo(Integer i) { return "i" + i; }
	}

	@BeforeClass
	public static void start() throws Exception {
		WebAppServer.start();
	}

	/**
	 * Without sign-on; the overload below signs in as the given user first.
	 */
	private static JSONObject get(String path) throws Exception {
		return new JSONObject(WebAppServer.get(path));
	}

	private static JSONObject get(String path, String user) throws Exception {
		return new JSONObject(WebAppServer.get(path, user));
	}

	@Test
	public void theEntriesServeTheSameServices() throws Exception {
		String rc = WebAppServer.get("/rest/rc/vendor/getByTypeId?typeId=132&elementId=v", "admin");
		// The rc entry answers JSON text, parsed here to reach the rows under the elementId key.
		assertEquals("厂商一", new JSONObject(rc).getJSONArray("v").getJSONObject(0).getString("text"));
		assertEquals(2, get("/rest/ui/vendor/list?elementId=v", "admin").getJSONArray("v").length());
		JSONObject services = get("/rest/mx/list").getJSONObject("services");
		assertEquals("获取所有厂商列表", services.getJSONObject("vendor/list").getString("description"));
		// Broken is listed, so the scan registered the annotated test classes too.
		assertTrue(services.has("sample/broken/fail"));
	}

	@Test
	public void aCallWithNoUserAnswersTheSessionError() throws Exception {
		// With no sign-on cookie the answer is the session error 403.
		assertEquals(403, get("/rest/v6/vendor/list?elementId=v").getJSONObject("error").getInt("code"));
		// the user comes from the sign-on, not from a request parameter
		assertEquals(403, get("/rest/v6/vendor/list?remoteUser=admin&elementId=v").getJSONObject("error").getInt("code"));
	}

	@Test
	public void dictionaryKindsAreLoadedAtStart() throws Exception {
		JSONArray sexes = get("/rest/v6/dict/listOneKind?kind=RECOGNIZE_SEX&elementId=s", "admin").getJSONArray("s");
		assertEquals(2, sexes.length());
		assertEquals("男", sexes.getJSONObject(0).getString("text"));
	}

	@Test
	public void aServiceThatThrowsAnswersItsError() throws Exception {
		JSONObject error = get("/rest/v6/sample/broken/fail", "admin").getJSONObject("error");
		// 1001 is the code answered for a service that throws.
		assertEquals(1001, error.getInt("code"));
		assertTrue(error.getString("message").contains("broken on purpose"));
	}

	@Test
	public void annotatedProvidersAnswerPagesTreesAndTopologies() throws Exception {
		// pageNo 2 with pageSize 1 gives the second of two rows, whose ID is 2.
		JSONObject page = get("/rest/v6/sample/vendorGrid/getData?pageNo=2&pageSize=1", "admin")
				.getJSONObject("data");
		assertEquals(2, page.getInt("Total"));
		assertEquals(2, page.getJSONArray("Rows").getJSONObject(0).getInt("ID"));

		JSONArray tree = get("/rest/v6/sample/deptTree/getData?showCheck=true", "admin").getJSONArray("data");
		assertEquals(1, tree.length());
		assertEquals("总部", tree.getJSONObject(0).getString("text"));
		assertEquals(2, tree.getJSONObject(0).getJSONArray("ChildNodes").length());
		assertTrue(tree.getJSONObject(0).getBoolean("showcheck"));

		String xml = WebAppServer.get("/rest/v6/sample/deptTree/getXML", "admin");
		// The root's Chinese text is written as numeric character references.
		assertTrue(xml, xml.startsWith("<graph><node id='4401' text='&#24635;&#37096;' level='0'/>"));
		assertTrue(xml, xml.contains("<arc id='1' source='4401' destination='440102'/>"));
	}

	@Test
	public void callsOfServicesListedInServiceLogAreWrittenToTheOpLog() throws Exception {
		Path opLog = Paths.get(System.getProperty("EAP_HOME"), "logs", "oplog.log");
		// The size before the call is taken so that only the bytes this call appends are checked.
		long before = opLog.toFile().length();
		get("/rest/v6/vendor/list?remoteUser=admin&elementId=oplog", "guest");
		byte[] log = Files.readAllBytes(opLog);
		String added = new String(log, (int) before, log.length - (int) before, StandardCharsets.UTF_8);
		// Fields are tab-separated; the line must name the service and the module.
		assertTrue(added, added.contains("\tvendor/list\tportal\trest\t2\t"));
		assertTrue(added, added.contains("oplog"));
		// the parameters carry the signed-in user as remoteUser, not the client's value
		assertTrue(added, added.contains("\"remoteUser\":\"guest\"") && !added.contains("\"remoteUser\":\"admin\""));
	}

	@Test
	public void eachCallFindsTheMethodOfItsOwnArguments() throws Exception {
		// Registered by method name only; "a" picks the String overload and 1, boxed to Integer,
		// picks the Integer one, giving "sa" and "i1".
		EAP.bean.register("test/echo", Echo.class, "echo");
		ILocalComponent echo = (ILocalComponent) EAP.bean.get("test/echo");
		assertEquals("sa", echo.invoke(new Object[] { "a" }));
		assertEquals("i1", echo.invoke(new Object[] { 1 }));
	}
}
