/*
 * Base class for message listeners. Subclasses implement handle, and onMessage runs it, logs any
 * JMSException instead of letting it escape, and then logs the elapsed milliseconds at debug
 * level.
 */
package com.talromex.eap.jms.activemq;

import com.talromex.eap.log.EapServerLog;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

public abstract class MessageHandler implements MessageListener {

    public MessageHandler() {
    }

    protected abstract void handle(Message message) throws JMSException;

    @Override
    public void onMessage(Message message) {
        long currentTime = System.currentTimeMillis();
        try {
            handle(message);
        } catch (JMSException e) {
            EapServerLog.log.error(e, e);
        }
        EapServerLog.log.debug(System.currentTimeMillis() - currentTime);
    }

}
