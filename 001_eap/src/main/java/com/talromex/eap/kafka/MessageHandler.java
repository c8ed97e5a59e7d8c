package com.talromex.eap.kafka;

import kafka.message.MessageAndMetadata;

/**
 * Kafka 消息处理器：消费线程每收到一条消息调用一次 handle。
 * Several consumer threads may call it at once. An exception is logged and the message still
 * counts as consumed.
 */
public interface MessageHandler {

	/**
	 * data holds raw key and value bytes. Decoding is left to the handler.
	 */
	void handle(MessageAndMetadata<byte[], byte[]> data) throws Exception;
}
