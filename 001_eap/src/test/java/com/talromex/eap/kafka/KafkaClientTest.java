package com.talromex.eap.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talromex.eap.EAP;
import com.talromex.eap.TestServers;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import kafka.message.MessageAndMetadata;
import kafka.server.KafkaServerStartable;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** KafkaClient and KafkaClientProxy against an in-process ZooKeeper and Kafka broker. */
public class KafkaClientTest {
	private static ServerCnxnFactory zk;
	private static KafkaServerStartable kafka;
	private static String brokers;
	private static String zkList;

	@BeforeClass
	public static void start() throws Exception {
		int zkPort = TestServers.freePort();
		zk = TestServers.zookeeper(zkPort);
		zkList = "127.0.0.1:" + zkPort;
		int port = TestServers.freePort();
		kafka = TestServers.kafka(port, zkList);
		brokers = "127.0.0.1:" + port;
	}

	@AfterClass
	public static void stop() {
		kafka.shutdown();
		zk.shutdown();
	}

	/** Collects what a handler is given, with the names of the threads that called it. */
	static class Collector implements MessageHandler {
		final List<String> messages = new CopyOnWriteArrayList<String>();
		final Set<String> threads = Collections.synchronizedSet(new HashSet<String>());
		final Set<Integer> partitions = Collections.synchronizedSet(new HashSet<Integer>());

		@Override
		public void handle(MessageAndMetadata<byte[], byte[]> data) {
			messages.add(new String(data.message()));
			threads.add(Thread.currentThread().getName());
			partitions.add(data.partition());
		}

		void await(int n) throws InterruptedException {
			for (int i = 0; i < 300 && messages.size() < n; i++) {
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void noServerSetStaysIdle() throws Exception {
		KafkaClient idle = new KafkaClient();
		idle.sendMessage("t", null, "m".getBytes());
		assertFalse(idle.isInited());
		assertFalse(EAP.kafka.isConnected());
	}

	@Test
	public void topicsAndConsumersOnSeveralThreads() throws Exception {
		KafkaClient client = new KafkaClient(brokers, zkList, "test");
		client.createTopic("multi", 2, 1);
		assertTrue(client.isExist("multi"));
		Collector c = new Collector();
		client.createConsumer("multi", "g", 2, c);
		for (int i = 0; i < 10; i++) {
			client.sendMessage("multi", ("k" + i).getBytes(), ("m" + i).getBytes());
		}
		c.await(10);
		assertEquals(10, c.messages.size());
		assertEquals(2, c.partitions.size());
		assertEquals(2, c.threads.size());

		// closed first: a live consumer or producer would have the broker create the topic again
		client.close();
		client.deleteTopic("multi");
		for (int i = 0; i < 100 && client.isExist("multi"); i++) {
			Thread.sleep(100);
		}
		assertFalse(client.isExist("multi"));
	}

	@Test
	public void removedConsumerStaysRemovedAfterRestart() throws Exception {
		KafkaClient client = new KafkaClient(brokers, zkList, "restart");
		Collector kept = new Collector();
		Collector removed = new Collector();
		client.createConsumer("rc", "kept", 1, kept);
		client.createConsumer("rc", "removed", 1, removed);
		client.sendMessage("rc", null, "1".getBytes());
		kept.await(1);
		removed.await(1);
		client.removeConsumer("rc", "removed");
		client.restartAllConsumer();
		client.sendMessage("rc", null, "2".getBytes());
		kept.await(2);
		assertEquals(2, kept.messages.size());
		assertEquals(1, removed.messages.size());
		client.close();
	}

	@Test
	public void proxySendAndCollectAndANamedCluster() throws Exception {
		EAP.kafkaProxy.reconnect(brokers, zkList);
		assertTrue(EAP.kafkaProxy.isConnected());
		List<MessageAndMetadata<byte[], byte[]>> got = EAP.kafkaProxy.SendTransactionMessage("tx", null,
				"ask".getBytes(), "tx-group", 1);
		assertEquals("ask", new String(got.get(0).message()));
		EAP.kafkaProxy.createTopic("admin", 1, 1);
		assertTrue(EAP.kafkaProxy.isExist("admin"));

		assertTrue(EAP.kafkaProxy.initKafkaClient(brokers, zkList, "second"));
		IKafkaClientProxy second = EAP.kafkaProxy.getKafkaClient("second");
		Collector c = new Collector();
		second.createConsumer("other", "g", 1, c);
		second.sendMessage("other", null, "hi".getBytes());
		c.await(1);
		assertEquals(Collections.singletonList("hi"), c.messages);
		assertTrue(EAP.kafkaProxy.isConnected("second"));
		second.close();
		try {
			EAP.kafkaProxy.getKafkaClient("second");
			fail();
		} catch (KafkaException expected) {
		}
	}
}
