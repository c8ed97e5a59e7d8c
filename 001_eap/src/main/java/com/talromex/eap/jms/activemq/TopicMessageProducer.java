/*
 * Publishes map, object, bytes and text messages to the JMS topic held in the inherited
 * queueOrTopicName, each with and without extra message properties. Every send method borrows a
 * Session from the shared MessageClient and creates a MessageProducer bound to that topic. It then
 * sends one message, closes the producer and hands the session back. A JMSException is logged and
 * rethrown, and the finally block closes a producer that is still open and returns the session on
 * the failure path too.
 */
package com.talromex.eap.jms.activemq;

import com.talromex.eap.log.EapServerLog;

import java.io.Serializable;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * @Description: 消息发布者,向客户端发布消息
 */
class TopicMessageProducer extends AbstractMessageProducer{
	/**
	 * Source of sessions for every send: each method takes one with getSession and gives it back
	 * with returnSession, so the client owns each session's lifetime.
	 */
	protected MessageClient client;
	
	/**
	 * topicName goes to the superclass and is read back as queueOrTopicName by every send method
	 * below.
	 */
	public TopicMessageProducer(MessageClient client, String topicName) {
		super(topicName);
		this.client = client;
	}

	/**
	 * MapMessage variant with properties: the inherited setMessageProps and copy2MapMessage both
	 * fill the same message object before it is sent.
	 */
	@Override
	public void sendMapMessage(Map<String,Object> props, Map<String,Object> content, int deliveryMode) throws JMSException {
		Session session = null;
		MessageProducer producer = null;
		try {
			EapServerLog.log.debug("MQ send: " + content);
			// getSession is handed the topic name, and this same session object must later go back
			// through returnSession.
			session = this.client.getSession(queueOrTopicName);
			// createTopic only builds a Topic reference from the name within this session; the
			// producer created from it lives for this one send.
			Destination destination = session.createTopic(queueOrTopicName);
			producer = session.createProducer(destination);
			// Only the two JMS constants change the producer; any other value, such as 0, leaves
			// the producer's default delivery mode, which in JMS is persistent.
			if(deliveryMode==DeliveryMode.PERSISTENT || deliveryMode==DeliveryMode.NON_PERSISTENT)
				producer.setDeliveryMode(deliveryMode);
			MapMessage message = session.createMapMessage();
			setMessageProps(props,message);
			copy2MapMessage(content,message);
			producer.send(message);
			// Closing here and then nulling the reference keeps the finally block from closing the
			// same producer a second time.
			producer.close();
			producer = null;
			this.client.returnSession(session);
		} catch (JMSException e) {
			EapServerLog.log.error(e,e);
			throw e;
		} finally {
			// On failure this closes a producer left open and returns the session; a close error
			// here is swallowed so it cannot replace the exception already propagating.
			if(producer!=null)
				try{producer.close();}catch(JMSException e){}
			if(session!=null)
				this.client.returnSession(session);
		}
	}

	/**
	 * Same flow as the overload above, but no message properties are set.
	 */
	@Override
	public void sendMapMessage(Map<String, Object> content, int deliveryMode)
			throws JMSException {
		Session session = null;
		MessageProducer producer = null;
		try {
			EapServerLog.log.debug("MQ send: " + content);
			session = this.client.getSession(queueOrTopicName);
			Destination destination = session.createTopic(queueOrTopicName);
			producer = session.createProducer(destination);
			if(deliveryMode==DeliveryMode.PERSISTENT || deliveryMode==DeliveryMode.NON_PERSISTENT)
				producer.setDeliveryMode(deliveryMode);
			MapMessage message = session.createMapMessage();
			copy2MapMessage(content,message);
			producer.send(message);
			producer.close();
			producer = null;
			this.client.returnSession(session);
		} catch (JMSException e) {
			EapServerLog.log.error(e,e);
			throw e;
		} finally {
			if(producer!=null)
				try{producer.close();}catch(JMSException e){}
			if(session!=null)
				this.client.returnSession(session);
		}
	}

	/**
	 * ObjectMessage variant: msgProps are applied first, then content becomes the message body.
	 */
	@Override
	public void sendObjectMessage(Map<String, Object> msgProps, Serializable content,int deliveryMode) throws JMSException {
		Session session = null;
		MessageProducer producer = null;
		try {
			EapServerLog.log.debug("MQ send: " + content);
			session = this.client.getSession(queueOrTopicName);
			Destination destination = session.createTopic(queueOrTopicName);
			producer = session.createProducer(destination);
			if(deliveryMode==DeliveryMode.PERSISTENT || deliveryMode==DeliveryMode.NON_PERSISTENT)
				producer.setDeliveryMode(deliveryMode);
			ObjectMessage message = session.createObjectMessage();
			setMessageProps(msgProps,message);
			message.setObject(content);
			producer.send(message);
			producer.close();
			producer = null;
			this.client.returnSession(session);
		} catch (JMSException e) {
			EapServerLog.log.error(e,e);
			throw e;
		} finally {
			if(producer!=null)
				try{producer.close();}catch(JMSException e){}
			if(session!=null)
				this.client.returnSession(session);
		}
	}

	/**
	 * ObjectMessage variant without properties.
	 */
	@Override
	public void sendObjectMessage(Serializable content, int deliveryMode)
			throws JMSException {
		Session session = null;
		MessageProducer producer = null;
		try {
			EapServerLog.log.debug("MQ send: " + content);
			session = this.client.getSession(queueOrTopicName);
			Destination destination = session.createTopic(queueOrTopicName);
			producer = session.createProducer(destination);
			if(deliveryMode==DeliveryMode.PERSISTENT || deliveryMode==DeliveryMode.NON_PERSISTENT)
				producer.setDeliveryMode(deliveryMode);
			ObjectMessage message = session.createObjectMessage();
			message.setObject(content);
			producer.send(message);
			producer.close();
			producer = null;
			this.client.returnSession(session);
		} catch (JMSException e) {
			EapServerLog.log.error(e,e);
			throw e;
		} finally {
			if(producer!=null)
				try{producer.close();}catch(JMSException e){}
			if(session!=null)
				this.client.returnSession(session);
		}
	}

	/**
	 * BytesMessage variant with properties; writeBytes copies the whole array into the message
	 * body.
	 */
	@Override
	public void sendBytestMessage(Map<String, Object> msgProps,byte[] content, int deliveryMode) throws JMSException {
		Session session = null;
		MessageProducer producer = null;
		try {
			// Concatenating a byte array logs only its type and identity hash, not its contents.
			EapServerLog.log.debug("MQ send: " + content);
			session = this.client.getSession(queueOrTopicName);
			Destination destination = session.createTopic(queueOrTopicName);
			producer = session.createProducer(destination);
			if(deliveryMode==DeliveryMode.PERSISTENT || deliveryMode==DeliveryMode.NON_PERSISTENT)
				producer.setDeliveryMode(deliveryMode);
			BytesMessage message = session.createBytesMessage();
			setMessageProps(msgProps,message);
			message.writeBytes(content);
			producer.send(message);
			
			producer.close();
			producer = null;
			this.client.returnSession(session);
		} catch (JMSException e) {
			EapServerLog.log.error(e,e);
			throw e;
		} finally {
			if(producer!=null)
				try{producer.close();}catch(JMSException e){}
			if(session!=null)
				this.client.returnSession(session);
		}
	}

	@Override
	public void sendBytestMessage(byte[] content, int deliveryMode) throws JMSException {
		Session session = null;
		MessageProducer producer = null;
		try {
			EapServerLog.log.debug("MQ send: " + content);
			session = this.client.getSession(queueOrTopicName);
			Destination destination = session.createTopic(queueOrTopicName);
			producer = session.createProducer(destination);
			if(deliveryMode==DeliveryMode.PERSISTENT || deliveryMode==DeliveryMode.NON_PERSISTENT)
				producer.setDeliveryMode(deliveryMode);
			BytesMessage message = session.createBytesMessage();
			message.writeBytes(content);
			producer.send(message);
			producer.close();
			producer = null;
			this.client.returnSession(session);
		} catch (JMSException e) {
			EapServerLog.log.error(e,e);
			throw e;
		} finally {
			if(producer!=null)
				try{producer.close();}catch(JMSException e){}
			if(session!=null)
				this.client.returnSession(session);
		}
	}

	/**
	 * TextMessage variant: the body is given when the message is created, and msgProps are applied
	 * afterwards.
	 */
	@Override
	public void sendTextMessage(Map<String, Object> msgProps,String content, int deliveryMode) throws JMSException {
		Session session = null;
		MessageProducer producer = null;
		try {
			EapServerLog.log.debug("MQ send: " + content);
			session = this.client.getSession(queueOrTopicName);
			Destination destination = session.createTopic(queueOrTopicName);
			producer = session.createProducer(destination);
			if(deliveryMode==DeliveryMode.PERSISTENT || deliveryMode==DeliveryMode.NON_PERSISTENT)
				producer.setDeliveryMode(deliveryMode);
			TextMessage message = session.createTextMessage(content);
			setMessageProps(msgProps,message);
			producer.send(message);
			producer.close();
			producer = null;
			this.client.returnSession(session);
		} catch (JMSException e) {
			EapServerLog.log.error(e,e);
			throw e;
		} finally {
			if(producer!=null)
				try{producer.close();}catch(JMSException e){}
			if(session!=null)
				this.client.returnSession(session);
		}
	}

	@Override
	public void sendTextMessage(String content, int deliveryMode) throws JMSException {
		Session session = null;
		MessageProducer producer = null;
		try {
			EapServerLog.log.debug("MQ send: " + content);
			session = this.client.getSession(queueOrTopicName);
			Destination destination = session.createTopic(queueOrTopicName);
			producer = session.createProducer(destination);
			if(deliveryMode==DeliveryMode.PERSISTENT || deliveryMode==DeliveryMode.NON_PERSISTENT)
				producer.setDeliveryMode(deliveryMode);
			TextMessage message = session.createTextMessage(content);
			producer.send(message);
			producer.close();
			producer = null;
			this.client.returnSession(session);
		} catch (JMSException e) {
			EapServerLog.log.error(e,e);
			throw e;
		} finally {
			if(producer!=null)
				try{producer.close();}catch(JMSException e){}
			if(session!=null)
				this.client.returnSession(session);
		}
	}

}
