/*
 * Exercises the message queues behind EAP.sms and EAP.email, and the SMTP sender. The sms and
 * email tests queue content that carries a random UUID. They then narrow the shared list from
 * queryUnSend to their own rows through unsent, so rows left by other runs don't change the
 * counts. The sender test starts a GreenMail SMTP server on a free port and points the email
 * module's settings at it through TestSettings before any EMailSender is built. It then checks
 * single, concurrent and failing deliveries.
 */
package com.talromex.eap.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.talromex.eap.EAP;
import com.talromex.eap.communication.email.EMailSender;
import com.talromex.eap.core.app.TestSettings;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** EAP.sms and EAP.email queue rows in PRE_SEND_SMS / PRE_SEND_EMAIL; EMailSender sends over SMTP. */
public class MessagingTest {

	@Test
	public void smsQueuesOneRowPerNumberUntilSentOrRetriesRunOut() throws Exception {
		// The random UUID makes the content unique, and unsent filters on exactly this text.
		String content = "sms " + UUID.randomUUID();
		// One row is queued per number, so the result holds one count per recipient: {1, 1} for
		// two numbers. The trailing 2 is the number of tries that the two failed updates below use
		// up.
		assertArrayEquals(new int[] { 1, 1 }, EAP.sms.send(new String[] { "13800000001", "13800000002" }, content, "src", 2));
		List<Map<String, Object>> rows = unsent(EAP.sms.queryUnSend(), content);
		assertEquals(2, rows.size());
		// The queue's order isn't relied on: i is the index of the first number's row and 1 - i
		// the other.
		int i = "13800000001".equals(rows.get(0).get("RECIVER")) ? 0 : 1;
		assertEquals("13800000002", rows.get(1 - i).get("RECIVER"));
		String first = (String) rows.get(i).get("UUID");
		// a failed send (2) stays queued until SEND_TIMES reaches RETRY_TIMES
		assertEquals(1, EAP.sms.updateStatus(first, "2"));
		// After one failure the row is still unsent, so both rows still show.
		assertEquals(2, unsent(EAP.sms.queryUnSend(), content).size());
		assertEquals(1, EAP.sms.updateStatus(first, "2"));
		// The second failure uses up the two tries; only the other number's row remains.
		assertEquals(1, unsent(EAP.sms.queryUnSend(), content).size());
		// Status 1 marks a successful send, which takes the row out of the unsent list at once.
		assertEquals(1, EAP.sms.updateStatus((String) rows.get(1 - i).get("UUID"), "1"));
		assertEquals(0, unsent(EAP.sms.queryUnSend(), content).size());
		assertEquals(0, EAP.sms.updateStatus("no-such-uuid", "1"));
	}

	@Test
	public void emailQueuesOneRowForAllAddresses() throws Exception {
		String content = "mail " + UUID.randomUUID();
		// Unlike sms, one row is queued for the whole address list, so the result is a single
		// count.
		assertEquals(1, EAP.email.send(new String[] { "a@localhost", "b@localhost" }, "title", content, "src", 1));
		List<Map<String, Object>> rows = unsent(EAP.email.queryUnSend(), content);
		assertEquals(1, rows.size());
		// The addresses are joined with a comma and a space into the RECIVER column.
		assertEquals("a@localhost, b@localhost", rows.get(0).get("RECIVER"));
		assertEquals("title", rows.get(0).get("TITLE"));
		assertEquals(1, EAP.email.updateStatus((String) rows.get(0).get("UUID"), "1"));
		assertEquals(0, unsent(EAP.email.queryUnSend(), content).size());
		assertEquals(0, EAP.email.updateStatus("no-such-uuid", "1"));
	}

	@Test
	public void senderDeliversThroughTheSmtpServerOfTheEmailSettings() throws Exception {
		// Port 0 lets the system pick a free port. The socket is closed at once so GreenMail can
		// bind that port.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// The settings are changed before the server starts and before EMailSender is created.
		// User and password match the GreenMail account set below.
		TestSettings.set("email", "MAIL_SERVER_PORT", String.valueOf(port));
		TestSettings.set("email", "MAIL_SEND_USER", "eap");
		TestSettings.set("email", "MAIL_SEND_PWD", "secret");
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// This account's address is what appears as From on the received mail.
		smtp.setUser("eap@localhost", "eap", "secret");
		smtp.start();
		try {
			EMailSender sender = new EMailSender();
			assertEquals(1, sender.sendMail(new String[] { "to@localhost" }, "first", "body"));
			assertEquals(1, sender.sendMail(new String[] { "to@localhost", "cc@localhost" }, "second", "body"));
			MimeMessage[] got = smtp.getReceivedMessages();
			// Three messages, not two: GreenMail keeps one copy per recipient, and the second mail
			// has two recipients.
			assertEquals(3, got.length);
			assertEquals("first", got[0].getSubject());
			assertEquals("eap@localhost", got[0].getFrom()[0].toString());
			// Copies 1 and 2 both belong to the second mail.
			assertEquals("second", got[2].getSubject());
			// two threads at once: each mail keeps its own subject and recipient
			Thread other = new Thread(() -> sender.sendMail(new String[] { "x@localhost" }, "x", "body"));
			// The other thread sends while this one sends too, so sendMail runs twice at the same
			// time on one EMailSender.
			other.start();
			assertEquals(1, sender.sendMail(new String[] { "y@localhost" }, "y", "body"));
			other.join();
			got = smtp.getReceivedMessages();
			assertEquals(5, got.length);
			for (int i = 3; i < 5; i++) {
				// Each subject is also the recipient's local part (x to x@localhost, y to
				// y@localhost), so a mixed-up mail fails here whatever order they arrived in.
				assertEquals(got[i].getSubject() + "@localhost", got[i].getAllRecipients()[0].toString());
			}
		} finally {
			// Stopped in finally so a failed assertion doesn't leave the port bound.
			smtp.stop();
		}
		// no server there any more
		assertEquals(0, new EMailSender().sendMail(new String[] { "to@localhost" }, "third", "body"));
	}

	/**
	 * Keeps, in their given order, only the rows whose CONTENT equals the text. The list is empty
	 * when none match.
	 */
	private static List<Map<String, Object>> unsent(List<Map<String, Object>> rows, String content) {
		List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			if (content.equals(row.get("CONTENT"))) {
				mine.add(row);
			}
		}
		return mine;
	}
}
