/*
 * Checked exception for Kafka client failures, built from a message or wrapping the underlying
 * cause.
 */
package com.talromex.eap.kafka;

/**
 * Kafka 客户端异常：未注册的客户端、生产者不可用、发送或消费失败。
 */
public class KafkaException extends Exception {

	private static final long serialVersionUID = 1L;

	public KafkaException(String message) {
		super(message);
	}

	public KafkaException(Throwable cause) {
		super(cause);
	}
}
