/*
 * Calls the jobs component over HTTP. One test checks that each blob store gives back the text.
 * The other points the e-mail settings at a GreenMail SMTP server on a free port, calls messages,
 * and checks the update count, the send result and the received mail.
 */
package com.talromex.eap.tag.controller;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.talromex.eap.core.app.AppHandle;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;

/** Blob storage, SMS and e-mail from a service of the running web app. */
public class JobsTest {

	@Test
	public void aFileComesBackFromEachStoreByItsId() throws Exception {
		WebAppServer.start();
		JSONObject data = new JSONObject(WebAppServer.get("/rest/v6/jobs/blob?text=hello", "admin")).getJSONObject("data");
		assertEquals("hello", data.getString("localfs"));
		assertEquals("hello", data.getString("fdfs"));
	}

	@Test
	public void messagesAreQueuedUpdatedAndAMailReachesTheSmtpServer() throws Exception {
		// Binding port 0 picks a free port, which is closed at once so that GreenMail can bind it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// the email settings point at this test's SMTP server
		Field items = AppHandle.class.getDeclaredField("items");
		items.setAccessible(true);
		Properties email = (Properties) items.get(AppHandle.getHandle("email"));
		email.setProperty("MAIL_SERVER_PORT", String.valueOf(port));
		email.setProperty("MAIL_SEND_USER", "eap");
		email.setProperty("MAIL_SEND_PWD", "secret");
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// This user and password match MAIL_SEND_USER and MAIL_SEND_PWD set above.
		smtp.setUser("eap@localhost", "eap", "secret");
		smtp.start();
		try {
			// start returns at once if another test has already started the server.
			WebAppServer.start();
			String text = UUID.randomUUID().toString();
			JSONObject data = new JSONObject(WebAppServer.get("/rest/v6/jobs/messages?text=" + text, "admin"))
					.getJSONObject("data");
			assertEquals(2, data.getInt("updated"));
			assertEquals(1, data.getInt("sent"));
			// The text is a random UUID, so only this call's mail can match it.
			assertEquals(text, smtp.getReceivedMessages()[0].getContent().toString().trim());
		} finally {
			smtp.stop();
		}
	}
}
