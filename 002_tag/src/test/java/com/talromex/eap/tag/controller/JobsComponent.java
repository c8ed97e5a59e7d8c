/*
 * A test service that the scan registers under "jobs". blob writes the request's text to a store
 * of each BlobType and reads it back by the id that put returned, keyed by the type's name.
 * messages queues one SMS and one e-mail, marks the queued rows carrying this text with status
 * "1", and then sends one mail directly.
 */
package com.talromex.eap.tag.controller;

import com.talromex.eap.EAP;
import com.talromex.eap.blob.BlobStore;
import com.talromex.eap.blob.BlobType;
import com.talromex.eap.communication.email.EMailSender;
import com.talromex.eap.pico.annotation.BeanService;
import com.talromex.eap.pico.annotation.LocalComponent;
import com.talromex.eap.web.RequestContext;

import java.util.HashMap;
import java.util.Map;

/** A service of the web app putting files through EAP.blob and queueing and sending messages. */
@LocalComponent(id = "jobs")
public class JobsComponent {

	@BeanService(id = "blob")
	public Map<String, Object> blob(RequestContext context) throws Exception {
		Map<String, Object> back = new HashMap<String, Object>();
		for (BlobType type : BlobType.values()) {
			BlobStore store = EAP.blob.getStore(type);
			// The id from put is the only thing used to read back: EAP.blob.getStore(id) finds the
			// store again.
			String id = store.put(((String) context.getParameter("text")).getBytes("UTF-8"), "txt", store.getNextId("txt"));
			back.put(type.getType(), new String(EAP.blob.getStore(id).download(id), "UTF-8"));
		}
		return back;
	}

	@BeanService(id = "messages")
	public Map<String, Object> messages(RequestContext context) throws Exception {
		String text = (String) context.getParameter("text");
		EAP.sms.send(new String[] { "13800000001" }, text, "web", 1);
		EAP.email.send(new String[] { "to@localhost" }, "web", text, "web", 1);
		int updated = 0;
		for (Map<String, Object> row : EAP.sms.queryUnSend()) {
			// Only rows whose CONTENT equals this call's text are counted; with a unique text,
			// JobsTest expects 2, one SMS and one e-mail.
			updated += text.equals(row.get("CONTENT")) ? EAP.sms.updateStatus((String) row.get("UUID"), "1") : 0;
		}
		for (Map<String, Object> row : EAP.email.queryUnSend()) {
			updated += text.equals(row.get("CONTENT")) ? EAP.email.updateStatus((String) row.get("UUID"), "1") : 0;
		}
		Map<String, Object> back = new HashMap<String, Object>();
		back.put("updated", updated);
		// "sent" is whatever sendMail returns; JobsTest expects 1.
		back.put("sent", new EMailSender().sendMail(new String[] { "to@localhost" }, "web", text));
		return back;
	}
}
