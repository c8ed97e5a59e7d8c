package com.talromex.eap.kafka;

/**
 * Kafka 命令客户端，由 {@link IKafkaClientProxy#getCommandClient()} 返回。
 * Nothing in the platform sends a command through it yet, so it has no members.
 */
public class KafkaCommandClient {
}
