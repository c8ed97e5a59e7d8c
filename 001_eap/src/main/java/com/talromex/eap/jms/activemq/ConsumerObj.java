/*
 * Holds one consumer registration as ConsumerFactory reads it: the destination type and name, the
 * number of sessions to open, the message selector and the listener to attach.
 */
package com.talromex.eap.jms.activemq;

import javax.jms.MessageConsumer;
import javax.jms.Session;

class ConsumerObj{
	
	String name;
	MessageClient.Type type;
	/**
	 * Number of sessions createConsumer opens for this registration, each with its own consumer.
	 */
	int sizeOfConsumer;
	String selector;
	MessageHandler handler;
	MessageConsumer consumer;
	Session session;
	
	ConsumerObj(MessageClient.Type type, String name,int sizeOfConsumer, String selector, MessageHandler handler){
		this.name = name;
		this.type = type;
		this.sizeOfConsumer = sizeOfConsumer;
		this.selector = selector;
		this.handler = handler;
	}

	void setConsumer(MessageConsumer consumer){
		this.consumer = consumer;
	}
	
	void setSession(Session session){
		this.session = session;
	}
	
	MessageConsumer getConsumer(){
		return consumer;
	}
	
	Session getSession(){
		return session;
	}

	public MessageClient.Type getType() {
		return type;
	}

	public void setType(MessageClient.Type type) {
		this.type = type;
	}
	
}
