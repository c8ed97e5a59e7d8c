package com.talromex.eap.tag.controller;

import static org.junit.Assert.assertTrue;

import com.talromex.eap.junit.JUnitBase;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** A module's HTTP test on JUnitBase: it signs in at sso/login and calls with the token. */
public class SignInTest extends JUnitBase {

	@BeforeClass
	public static void start() throws Exception {
		WebAppServer.start();
	}

	@Override
	public void initParam() {
		// Points JUnitBase's client at the embedded server.
		setHost("127.0.0.1:" + WebAppServer.port());
		setEapHome("");
	}

	@After
	public void leaveDebugMode() {
		// JUnitBase sets EAP_DEBUG for a client in its own JVM; here the server shares this one
		// (its sign-in ran on the debug pool of ECLIPSE_HOME).
		System.clearProperty("EAP_DEBUG");
	}

	@Test
	public void signedInCallsReachServices() throws Exception {
		String vendors = httpClient.get(getRestV6Prefix() + "vendor/list?elementId=v");
		assertTrue(vendors, vendors.contains("厂商一"));
	}

	@Test
	public void aLaterClassSignsInAfterAnEarlierClassClosedTheClient() throws Exception {
		// Closing and reopening the client acts out a later test class reusing the same setup.
		setDown();
		setUp();
		signedInCallsReachServices();
	}
}
