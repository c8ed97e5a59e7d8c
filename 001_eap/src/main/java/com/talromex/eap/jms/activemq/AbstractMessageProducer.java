/*
 * Base for message producers tied to one queue or topic name, which is given at construction. Its
 * two helpers copy a map into a JMS message. One writes message properties, which selectors can
 * filter on; the other writes MapMessage body entries. Both choose the typed setter from each
 * value's runtime class, and both return without touching the message when the map is null or
 * empty.
 */
package com.talromex.eap.jms.activemq;

import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
abstract class AbstractMessageProducer implements MessageProcuder {

	/**
	 * Holds the destination name passed to the constructor; it is protected, so subclasses can
	 * read it and replace it.
	 */
	protected String queueOrTopicName;

	public AbstractMessageProducer(String queueOrTopicName) {
		this.queueOrTopicName = queueOrTopicName;
	}

	/**
	 * 设置发送消息时的属性，该属性可作为消息选择器的过滤条件
	 * 
	 * @param props
	 * @param message
	 * @throws JMSException
	 */
	@SuppressWarnings("unchecked")
	protected void setMessageProps(Map<String, Object> props, Message message)
			throws JMSException {
		// With nothing to copy, the message keeps whatever properties it already had.
		if (props == null || props.isEmpty())
			return;

		Iterator<Map.Entry<String, Object>> it = props.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			// JSONObject.NULL is checked before any type test so that it is written as an empty
			// string, not as the sentinel object.
			Object value = entry.getValue();
			if (value.equals(JSONObject.NULL)) {// JSON的null值以空串写入
				message.setObjectProperty(entry.getKey(), "");
			} else if (value instanceof Boolean) {
				message.setBooleanProperty(entry.getKey(), (Boolean) value);
			} else if (value instanceof String) {
				message.setStringProperty(entry.getKey(), (String) value);
			} else if (value instanceof Integer) {
				message.setIntProperty(entry.getKey(), (Integer) value);
			} else if (value instanceof Short) {
				message.setShortProperty(entry.getKey(), (Short) value);
			} else if (value instanceof Long) {
				message.setLongProperty(entry.getKey(), (Long) value);
			} else if (value instanceof Byte) {
				message.setDoubleProperty(entry.getKey(), (Byte) value);
			} else if (value instanceof Double) {
				message.setDoubleProperty(entry.getKey(), (Double) value);
			} else if (value instanceof Float) {
				message.setFloatProperty(entry.getKey(), (Float) value);
			}else  {
				// Every type not matched above goes to setObjectProperty, which JMS limits to the
				// primitive wrappers and String, so any other object makes that call throw
				// JMSException.
				message.setObjectProperty(entry.getKey(), value);
			} 
		}
	}

	/**
	 * Uses the same type checks as setMessageProps, but the values become entries in the message
	 * body instead of selector-visible properties.
	 */
	@SuppressWarnings("unchecked")
	protected void copy2MapMessage(Map<String, Object> content,
			MapMessage message) throws JMSException {
		if (content == null || content.isEmpty())
			return;

		Iterator<Map.Entry<String, Object>> it = content.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			Object value = entry.getValue();
			if (value.equals(JSONObject.NULL)) {// JSON的null值以空串写入
				message.setObject(entry.getKey(), "");
			} else if (value instanceof Boolean) {
				message.setBoolean(entry.getKey(), (Boolean) value);
			} else if (value instanceof String) {
				message.setString(entry.getKey(), (String) value);
			} else if (value instanceof Integer) {
				message.setInt(entry.getKey(), (Integer) value);
			} else if (value instanceof Short) {
				message.setShort(entry.getKey(), (Short) value);
			} else if (value instanceof Long) {
				message.setLong(entry.getKey(), (Long) value);
			} else if (value instanceof Byte) {
				message.setDouble(entry.getKey(), (Byte) value);
			} else if (value instanceof Double) {
				message.setDouble(entry.getKey(), (Double) value);
			} else if (value instanceof Float) {
				message.setFloat(entry.getKey(), (Float) value);
			}else  {
				// MapMessage.setObject accepts only the primitive wrappers, String and byte[], so
				// any other type makes it throw JMSException.
				message.setObject(entry.getKey(), value);
			} 
		}
	}
}
