/*
 * Reacts to ActiveMQ transport events for one MessageClient. A transport exception is logged as
 * fatal and marks the client disconnected. Interruption and resumption are only logged, and
 * incoming commands are ignored.
 */
package com.talromex.eap.jms.activemq;

import com.talromex.eap.log.EapServerLog;

import java.io.IOException;

import org.apache.activemq.transport.TransportListener;

class JmsTransportListener implements TransportListener {

	MessageClient messageClient;

	JmsTransportListener(MessageClient messageClient) {
		this.messageClient = messageClient;
	}

	@Override
	public void onCommand(Object command) {
	}

	@Override
	public void onException(IOException e) {
		EapServerLog.log
				.fatal(new StringBuilder("<<< Transport occurred exception: ")
						.append(e.getMessage()).append(" >>>").toString());
		messageClient.setDisConnected();
	}

	@Override
	public void transportInterupted() {
		// An interruption only logs and does not change the client's connection state; only
		// onException does.
		EapServerLog.log.fatal("<<< Transport interupted >>>");
	}

	@Override
	public void transportResumed() {
		EapServerLog.log.info("<<<  Transport resumed >>>");
	}
}
