package com.talromex.eap.tag.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talromex.eap.EAP;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The listener and the /rest servlet as the container joins them, against the database. */
public class StartUpTest {

	@BeforeClass
	public static void start() throws Exception {
		WebAppServer.start();
	}

	@Test
	public void aBuiltInServiceAnswersRowsFromTheDatabase() throws Exception {
		JSONArray rows = new JSONObject(WebAppServer.get("/rest/v6/vendor/list?remoteUser=admin&elementId=v"))
				.getJSONArray("v");
		assertEquals(2, rows.length());
		assertEquals("厂商一", rows.getJSONObject(0).getString("text"));
	}

	@Test
	public void theListenerLoadsTheWebAppsSchema() {
		assertEquals("UUID", EAP.schema.get("SYS_NOTE").getPrimaryKey().getPkGenerator());
	}

	@Test
	public void anUnknownServiceAnswers1002WithItsUri() throws Exception {
		JSONObject error = new JSONObject(WebAppServer.get("/rest/v6/no/such?remoteUser=admin")).getJSONObject("error");
		assertEquals(1002, error.getInt("code"));
		assertTrue(error.getString("message").endsWith("/portal/rest/v6/no/such"));
	}
}
