/*
 * Send contract for message producers. Each message kind (text, bytes, object or map) has a plain
 * form and a form that also takes message properties. The int argument is a JMS delivery mode,
 * which the queue implementation applies only when it is PERSISTENT or NON_PERSISTENT.
 */
package com.talromex.eap.jms.activemq;

import java.io.Serializable;
import java.util.Map;

import javax.jms.JMSException;

interface MessageProcuder {

    public void sendTextMessage(String content,int deliveryMode) throws JMSException;
    
    public void sendTextMessage(Map<String, Object> msgProps, String content, int deliveryMode) throws JMSException ;
	
	public void sendBytestMessage(byte[] content,int musterPersistence) throws JMSException;
	
	public void sendBytestMessage(Map<String, Object> msgProps,byte[] content,int musterPersistence) throws JMSException;
	
	public void sendObjectMessage(Serializable content,int musterPersistence) throws JMSException;
	
	public void sendObjectMessage(Map<String, Object> msgProps, Serializable content,int musterPersistence) throws JMSException;
	
	public void sendMapMessage(Map<String, Object> content,int musterPersistence) throws JMSException;
	
	public void sendMapMessage(Map<String, Object> msgProps,Map<String, Object> content,int musterPersistence) throws JMSException;
	
}
