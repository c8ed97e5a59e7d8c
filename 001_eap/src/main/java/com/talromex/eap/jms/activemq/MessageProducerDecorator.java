/*
 * Builds a producer for a single send. It checks the client's connected flag, tries one reconnect
 * if the flag is false, and throws a JMSException if the client is still disconnected. Otherwise
 * it returns a queue or topic producer bound to the client and the destination name.
 */
package com.talromex.eap.jms.activemq;

import javax.jms.JMSException;

public class MessageProducerDecorator {

    MessageClient client;

    MessageProducerDecorator(MessageClient client) {
        this.client = client;
    }

    public MessageProcuder decorator(MessageClient.Type msgType, String queueOrTopic)throws JMSException {
        /**检测连接是否正常，如果异常，重新连接**/
        if (!client.isConnected()) {
            client.reconnect();
        }
        /**重连之后再检测一次链接状态，如果还是异常，不发送消息**/
        if (!client.isConnected()) {
            throw new JMSException("activemq not connected, please connected to server first.");
        }
        /**链接正常，发送消息**/
        MessageProcuder procuder = null;

        switch (msgType) {
            case queue:
                procuder = new QueueMessageProducer(client, queueOrTopic);
                break;
            case topic:
                procuder = new TopicMessageProducer(client, queueOrTopic);
                break;
        }

        return procuder;
    }
	
}
