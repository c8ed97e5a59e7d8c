package com.talromex.eap.kafka;

import com.talromex.eap.log.EapServerLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.message.MessageAndMetadata;

/**
 * Kafka 消费者工厂：按主题和消费组管理高阶消费者（ZooKeeper 协调）。
 * <p>
 * Each consumer is one connector with one stream per thread, and each stream has its own thread
 * calling the handler. Consumers stay registered until removed, so restartAllConsumer can
 * rebuild them after a reconnect.
 */
public class KafkaConsumerFactory {

	/**
	 * Registered consumers by topic and group, in creation order.
	 */
	private final Map<String, ConsumerObj> consumers = new LinkedHashMap<String, ConsumerObj>();

	/**
	 * Starts a consumer of the topic in the group, with threadNum streams. The properties must
	 * hold zookeeper.connect; group.id is set from groupId. A consumer already registered for the
	 * same topic and group is stopped and replaced.
	 */
	public synchronized void createConsumer(String topicName, String groupId, int threadNum,
			Properties props, MessageHandler handler) throws KafkaException {
		String key = key(topicName, groupId);
		// The old consumer is stopped before the new one starts, so two connectors never read the
		// same group together. If the new start fails, the old consumer is already gone.
		ConsumerObj old = consumers.remove(key);
		if (old != null) {
			old.stop();
		}
		ConsumerObj consumer = new ConsumerObj(topicName, groupId, threadNum, props, handler);
		// start throws before put, so a consumer that fails to start is never registered.
		consumer.start();
		consumers.put(key, consumer);
		EapServerLog.log.info("create new kafka consumer, topic:" + topicName + ",groupId:" + groupId
				+ ",threads:" + threadNum);
	}

	/**
	 * Stops and forgets the consumer of the topic in the group; an unknown one is ignored.
	 */
	public synchronized void removeConsumer(String topicName, String groupId) {
		ConsumerObj consumer = consumers.remove(key(topicName, groupId));
		if (consumer != null) {
			consumer.stop();
			EapServerLog.log.info("removed kafka consumer, topic:" + topicName + ",groupId:" + groupId);
		}
	}

	/**
	 * Stops every registered consumer and starts it again with its own settings. All are tried;
	 * the first failure is thrown afterwards, and a consumer that failed stays registered.
	 */
	public synchronized void restartAllConsumer() throws KafkaException {
		KafkaException failure = null;
		// A failed start has already stopped itself. That consumer stays registered but idle until
		// the next restart.
		for (ConsumerObj consumer : consumers.values()) {
			consumer.stop();
			try {
				consumer.start();
				EapServerLog.log.info("recreate kafka consumer, topic:" + consumer.topicName
						+ ",groupId:" + consumer.groupId);
			} catch (KafkaException e) {
				if (failure == null) {
					failure = e;
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Stops and forgets every consumer.
	 */
	public synchronized void removeAllConsumer() {
		for (ConsumerObj consumer : consumers.values()) {
			consumer.stop();
		}
		consumers.clear();
		EapServerLog.log.info("removed all kafka consumers");
	}

	private static String key(String topicName, String groupId) {
		// Topic names cannot hold '/', so the key is unique.
		return topicName + "/" + groupId;
	}

	/**
	 * One consumer: its settings, and while running its connector.
	 */
	private static class ConsumerObj {

		final String topicName;
		final String groupId;
		final int threadNum;
		final Properties config;
		final MessageHandler handler;

		ConsumerConnector connector;
		/**
		 * Written by the factory's thread and read by the consumer threads.
		 */
		volatile boolean stopped;

		ConsumerObj(String topicName, String groupId, int threadNum, Properties props,
				MessageHandler handler) {
			this.topicName = topicName;
			this.groupId = groupId;
			this.threadNum = threadNum;
			this.handler = handler;
			// The caller's Properties is copied, so setting group.id leaves it unchanged and later
			// edits to it do not reach a restart.
			this.config = new Properties();
			this.config.putAll(props);
			this.config.put("group.id", groupId);
		}

		void start() throws KafkaException {
			// This is reset first so the consumer threads of this run log their failures again.
			stopped = false;
			try {
				connector = Consumer.createJavaConsumerConnector(new ConsumerConfig(config));
				Map<String, Integer> topicCount = new HashMap<String, Integer>();
				topicCount.put(topicName, Integer.valueOf(threadNum));
				// The connector gives threadNum streams for the topic, and each gets its own
				// thread, numbered from 0 in its name.
				List<KafkaStream<byte[], byte[]>> streams = connector.createMessageStreams(topicCount)
						.get(topicName);
				List<Thread> threads = new ArrayList<Thread>();
				int i = 0;
				for (final KafkaStream<byte[], byte[]> stream : streams) {
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							consume(stream);
						}
					}, "kafka-consumer-" + topicName + "-" + groupId + "-" + (i++));
					// Daemon threads do not keep the JVM alive at shutdown.
					t.setDaemon(true);
					threads.add(t);
				}
				for (Thread t : threads) {
					t.start();
				}
			} catch (Exception e) {
				EapServerLog.errorLog.error("创建kafka主题消费者异常, topic:" + topicName + ",groupId:" + groupId, e);
				// A connector created before the failure is shut down before the exception is
				// thrown.
				stop();
				throw new KafkaException(e);
			}
		}

		/**
		 * Runs until the connector shuts down, which ends the stream. A failing handler call is
		 * logged and the next message is read.
		 */
		void consume(KafkaStream<byte[], byte[]> stream) {
			try {
				ConsumerIterator<byte[], byte[]> it = stream.iterator();
				while (it.hasNext()) {
					MessageAndMetadata<byte[], byte[]> data = it.next();
					try {
						handler.handle(data);
					} catch (Exception e) {
						EapServerLog.errorLog.error("处理kafka消息异常, topic:" + data.topic() + ",partition:"
								+ data.partition() + ",offset:" + data.offset(), e);
					}
				}
			} catch (Exception e) {
				// Shutting down the connector can make the iterator throw. After stop that is
				// expected and is not logged.
				if (!stopped) {
					EapServerLog.errorLog.error("kafka消费线程异常, topic:" + topicName + ",groupId:" + groupId, e);
				}
			}
		}

		void stop() {
			stopped = true;
			if (connector != null) {
				try {
					connector.shutdown();
				} catch (Exception e) {
					EapServerLog.errorLog.error("关闭kafka消费者异常, topic:" + topicName + ",groupId:" + groupId, e);
				}
				// Cleared so a second stop does nothing and the next start builds a new connector.
				connector = null;
			}
		}
	}
}
