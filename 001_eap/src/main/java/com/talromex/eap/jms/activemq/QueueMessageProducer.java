/*
 * Sends text, bytes, object and map messages to a named JMS queue through sessions borrowed from
 * MessageClient. Each call is self-contained: it takes a fresh session, creates a queue
 * destination and a producer, sets the delivery mode, builds and sends the message, then closes
 * the producer and returns the session. A JMSException is logged and rethrown, and the finally
 * block closes a producer that is still open and returns the session. Taking a session may make
 * the client ping and reconnect first, so any send can wait on the broker.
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

class QueueMessageProducer extends AbstractMessageProducer {
    /**
     * Source of sessions; every send borrows one from it.
     */
    protected MessageClient client;

    /**
     * The destination name goes to the superclass, which exposes it as queueOrTopicName.
     */
    public QueueMessageProducer(MessageClient client, String queueOrTopicName) {
        super(queueOrTopicName);
        this.client = client;
    }

    /**
     * Sends a map message that also carries message properties.
     */
    @Override
    public void sendMapMessage(Map<String, Object> msgProps, Map<String, Object> content, int musterPersistence)
            throws JMSException {
        Session session = null;
        MessageProducer producer = null;
        try {
            EapServerLog.log.debug("MQ send: " + content);

            session = this.client.getSession(queueOrTopicName);
            // The destination is created from the name on each call; nothing is cached between
            // sends.
            Destination destination = session.createQueue(queueOrTopicName);
            producer = session.createProducer(destination);
            // Any other value, such as 0, leaves the producer at its JMS default delivery mode,
            // which is persistent.
            if (musterPersistence == DeliveryMode.NON_PERSISTENT
                    || musterPersistence == DeliveryMode.PERSISTENT) {
                producer.setDeliveryMode(musterPersistence);
            }

            MapMessage mapMessage = session.createMapMessage();
            // The superclass helper applies the properties before the map entries are copied in.
            this.setMessageProps(msgProps, mapMessage);
            copy2MapMessage(content, mapMessage);
            producer.send(mapMessage);
            // Closing the producer and then nulling it on success stops the finally block from
            // closing it again.
            producer.close();
            producer = null;
            this.client.returnSession(session);
        } catch (JMSException e) {
            // Only JMSException is logged here. It and any runtime exception still propagate once
            // the finally block has run.
            EapServerLog.log.error(e, e);
            throw e;
        } finally {
            // The producer is still set only when something failed after it was created. Its close
            // error is swallowed so the original exception reaches the caller.
            if (producer != null) {
                try {
                    producer.close();
                } catch (JMSException e) {
                }
            }
            // Runs on success and on failure alike. returnSession closes the session and logs any
            // close error.
            if (session != null) {
                this.client.returnSession(session);
            }
        }
    }

    /**
     * Same flow as the version above, without message properties.
     */
    @Override
    public void sendMapMessage(Map<String, Object> content, int musterPersistence) throws JMSException {
        Session session = null;
        MessageProducer producer = null;
        try {
            EapServerLog.log.debug("MQ send: " + content);

            session = this.client.getSession(queueOrTopicName);
            Destination destination = session.createQueue(queueOrTopicName);
            producer = session.createProducer(destination);
            if (musterPersistence == DeliveryMode.NON_PERSISTENT
                    || musterPersistence == DeliveryMode.PERSISTENT) {
                producer.setDeliveryMode(musterPersistence);
            }

            MapMessage mapMessage = session.createMapMessage();
            // The body comes from the superclass copy helper, and no properties are set.
            copy2MapMessage(content, mapMessage);
            producer.send(mapMessage);
            producer.close();
            producer = null;
            this.client.returnSession(session);
        } catch (JMSException e) {
            EapServerLog.log.error(e, e);
            throw e;
        } finally {
            if (producer != null) {
                try {
                    producer.close();
                } catch (JMSException e) {
                }
            }
            if (session != null) {
                this.client.returnSession(session);
            }
        }
    }

    /**
     * Object message with properties. The content is stored with setObject, so it must be
     * Serializable.
     */
    @Override
    public void sendObjectMessage(Map<String, Object> msgProps, Serializable content, int musterPersistence)
            throws JMSException {
        Session session = null;
        MessageProducer producer = null;
        try {
            EapServerLog.log.debug("MQ send: " + content);
            session = this.client.getSession(queueOrTopicName);
            Destination destination = session.createQueue(queueOrTopicName);
            producer = session.createProducer(destination);

            if (musterPersistence == DeliveryMode.NON_PERSISTENT
                    || musterPersistence == DeliveryMode.PERSISTENT) {
                producer.setDeliveryMode(musterPersistence);
            }

            ObjectMessage message = session.createObjectMessage();
            this.setMessageProps(msgProps, message);
            message.setObject(content);
            producer.send(message);
            producer.close();
            producer = null;
            this.client.returnSession(session);
        } catch (JMSException e) {
            EapServerLog.log.error(e, e);
            throw e;
        } finally {
            if (producer != null) {
                try {
                    producer.close();
                } catch (JMSException e) {
                }
            }
            if (session != null) {
                this.client.returnSession(session);
            }
        }
    }

    /**
     * Object message without properties, using the same session, producer and cleanup flow.
     */
    @Override
    public void sendObjectMessage(Serializable content, int musterPersistence)
            throws JMSException {
        Session session = null;
        MessageProducer producer = null;
        try {
            EapServerLog.log.debug("MQ send: " + content);
            session = this.client.getSession(queueOrTopicName);
            Destination destination = session.createQueue(queueOrTopicName);
            producer = session.createProducer(destination);

            if (musterPersistence == DeliveryMode.NON_PERSISTENT
                    || musterPersistence == DeliveryMode.PERSISTENT) {
                producer.setDeliveryMode(musterPersistence);
            }

            ObjectMessage message = session.createObjectMessage();
            message.setObject(content);
            producer.send(message);
            producer.close();
            producer = null;
            this.client.returnSession(session);
        } catch (JMSException e) {
            EapServerLog.log.error(e, e);
            throw e;
        } finally {
            if (producer != null) {
                try {
                    producer.close();
                } catch (JMSException e) {
                }
            }
            if (session != null) {
                this.client.returnSession(session);
            }
        }
    }

    /**
     * Bytes message with properties, which are set before the body is written.
     */
    @Override
    public void sendBytestMessage(Map<String, Object> msgProps, byte[] content, int musterPersistence)
            throws JMSException {
        Session session = null;
        MessageProducer producer = null;
        try {
            // Concatenating a byte array logs its type and identity hash, not its contents.
            EapServerLog.log.debug("MQ send: " + content);

            session = this.client.getSession(queueOrTopicName);
            Destination destination = session.createQueue(queueOrTopicName);
            producer = session.createProducer(destination);
            if (musterPersistence == DeliveryMode.NON_PERSISTENT
                    || musterPersistence == DeliveryMode.PERSISTENT) {
                producer.setDeliveryMode(musterPersistence);
            }

            BytesMessage bytesMessage = session.createBytesMessage();
            this.setMessageProps(msgProps, bytesMessage);
            // writeBytes writes the whole array as the message body.
            bytesMessage.writeBytes(content);
            producer.send(bytesMessage);
            producer.close();
            producer = null;
            this.client.returnSession(session);
        } catch (JMSException e) {
            EapServerLog.log.error(e, e);
            throw e;
        } finally {
            if (producer != null) {
                try {
                    producer.close();
                } catch (JMSException e) {
                }
            }
            if (session != null) {
                this.client.returnSession(session);
            }
        }
    }

    /**
     * Bytes message without properties.
     */
    @Override
    public void sendBytestMessage(byte[] content, int musterPersistence)
            throws JMSException {
        Session session = null;
        MessageProducer producer = null;
        try {
            EapServerLog.log.debug("MQ send: " + content);

            session = this.client.getSession(queueOrTopicName);
            Destination destination = session.createQueue(queueOrTopicName);
            producer = session.createProducer(destination);
            if (musterPersistence == DeliveryMode.NON_PERSISTENT
                    || musterPersistence == DeliveryMode.PERSISTENT) {
                producer.setDeliveryMode(musterPersistence);
            }

            BytesMessage bytesMessage = session.createBytesMessage();
            bytesMessage.writeBytes(content);
            producer.send(bytesMessage);
            producer.close();
            producer = null;
            this.client.returnSession(session);
        } catch (JMSException e) {
            EapServerLog.log.error(e, e);
            throw e;
        } finally {
            if (producer != null) {
                try {
                    producer.close();
                } catch (JMSException e) {
                }
            }
            if (session != null) {
                this.client.returnSession(session);
            }
        }
    }

    /**
     * Text message with properties. The body is given when the message is created, and the
     * properties are added afterwards.
     */
    @Override
    public void sendTextMessage(Map<String, Object> msgProps, String content, int deliveryMode) throws JMSException {
        Session session = null;
        MessageProducer producer = null;
        try {
            EapServerLog.log.debug("MQ send: " + content);
            session = this.client.getSession(queueOrTopicName);
            Destination destination = session.createQueue(queueOrTopicName);
            producer = session.createProducer(destination);
            if (deliveryMode == DeliveryMode.NON_PERSISTENT
                    || deliveryMode == DeliveryMode.PERSISTENT) {
                producer.setDeliveryMode(deliveryMode);
            }

            TextMessage textMessage = session.createTextMessage(content);
            this.setMessageProps(msgProps, textMessage);
            producer.send(textMessage);
            producer.close();
            producer = null;
            this.client.returnSession(session);
        } catch (JMSException e) {
            EapServerLog.log.error(e, e);
            throw e;
        } finally {
            if (producer != null) {
                try {
                    producer.close();
                } catch (JMSException e) {
                }
            }
            if (session != null) {
                this.client.returnSession(session);
            }
        }
    }

    /**
     * Plain text send, using the same flow with no properties.
     */
    @Override
    public void sendTextMessage(String content, int deliveryMode) throws JMSException {
        Session session = null;
        MessageProducer producer = null;
        try {
            EapServerLog.log.debug("MQ send: " + content);
            session = this.client.getSession(queueOrTopicName);
            Destination destination = session.createQueue(queueOrTopicName);
            producer = session.createProducer(destination);
            if (deliveryMode == DeliveryMode.NON_PERSISTENT
                    || deliveryMode == DeliveryMode.PERSISTENT) {
                producer.setDeliveryMode(deliveryMode);
            }
            TextMessage textMessage = session.createTextMessage(content);
            producer.send(textMessage);
            producer.close();
            producer = null;
            this.client.returnSession(session);
        } catch (JMSException e) {
            EapServerLog.log.error(e, e);
            throw e;
        } finally {
            if (producer != null) {
                try {
                    producer.close();
                } catch (JMSException e) {
                }
            }
            if (session != null) {
                this.client.returnSession(session);
            }
        }
    }
}
