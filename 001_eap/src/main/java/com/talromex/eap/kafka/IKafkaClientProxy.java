/*
 * Declares a Kafka client that sends keyed byte messages, manages consumers identified by topic
 * name and group id, creates, checks and deletes topics, and can reconnect to a new broker list
 * and zkList.
 */
package com.talromex.eap.kafka;

import java.util.List;
import java.util.Properties;

import kafka.message.MessageAndMetadata;

import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;

public interface IKafkaClientProxy {
	void sendMessage(String topicName, byte[] key, byte[] message)throws Exception ;

	/**
	 * 发送事务性消息
	 */
	List<MessageAndMetadata<byte[], byte[]>> SendTransactionMessage(String topicName, byte[] key, byte[] message, String groupId, int partitionThreadNum)throws Exception ;

	/**
	 * Registers messageHandler as the consumer for topicName under groupId; removeConsumer takes
	 * the same topic and group pair to stop it.
	 */
	void createConsumer(String topicName, String groupId, int partitionThreadNum,MessageHandler messageHandler) throws Exception ;

	void removeConsumer(String topicName, String groupId) ;
	
	void restartAllConsumer() throws Exception ;
	
	void removetAllConsumer() throws Exception ;
	
	void close() throws Exception ;

	Properties getProducerProps();
	
	Properties getConsumerProps();
	
	boolean isInited();
	
	boolean isConnected();
	
	KafkaCommandClient getCommandClient();
	
	String getBrokerList();
	
	String getZkList();
	
	void reconnect(String brokerList,String zkList);
	
	boolean isExist(String topicName)throws Exception;
	
	void createTopic(String topicName,int partition,int replicationFactor)throws Exception;
	
	void createTopic(String topicName,int partition,int replicationFactor,Properties props)throws Exception;
	
	void deleteTopic(String topicName) throws UnknownTopicOrPartitionException;
	
}
