/*
 * Runs KafkaClient, KafkaAsyncClient and EAP.kafkaProxy against a ZooKeeper and a Kafka broker
 * started in this JVM on free ports. The tests cover an idle client with no servers, creating and
 * deleting topics, consumers on several threads, removing consumers and restarting them,
 * transactional send-and-wait, named clusters in the proxy, a probe send the broker refuses, and
 * callBack draining an iterator. Collector records each handled message together with its thread
 * and partition, and await polls for up to 30 seconds until a count arrives.
 */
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
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.javaapi.consumer.ConsumerConnector;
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
		// Kafka stops before ZooKeeper, which the broker was started against.
		kafka.shutdown();
		zk.shutdown();
	}

	/** Collects what a handler is given, with the names of the threads that called it. */
	static class Collector implements MessageHandler {
		/**
		 * These collections are thread-safe because handle runs on consumer threads while the test
		 * thread reads them.
		 */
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
			// Returns after 300 tries of 100 ms even if fewer messages arrived, and the assertions
			// that follow report the shortfall.
			for (int i = 0; i < 300 && messages.size() < n; i++) {
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void noServerSetStaysIdle() throws Exception {
		// Built with no servers, the client skips the send without throwing and stays not inited.
		KafkaClient idle = new KafkaClient();
		idle.sendMessage("t", null, "m".getBytes());
		assertFalse(idle.isInited());
		assertFalse(EAP.kafka.isConnected());
	}

	@Test
	public void topicsAndConsumersOnSeveralThreads() throws Exception {
		KafkaClient client = new KafkaClient(brokers, zkList, "test");
		// Two partitions, and replication 1 for the single broker.
		client.createTopic("multi", 2, 1);
		assertTrue(client.isExist("multi"));
		Collector c = new Collector();
		// Two threads serve group g, and the assertions below expect both threads and both
		// partitions to deliver messages.
		client.createConsumer("multi", "g", 2, c);
		for (int i = 0; i < 10; i++) {
			// The keys k0..k9 give the ten messages different keys to spread over the partitions.
			client.sendMessage("multi", ("k" + i).getBytes(), ("m" + i).getBytes());
		}
		c.await(10);
		assertEquals(10, c.messages.size());
		assertEquals(2, c.partitions.size());
		assertEquals(2, c.threads.size());

		// closed first: a live consumer or producer would have the broker create the topic again
		client.close();
		client.deleteTopic("multi");
		// The broker removes a deleted topic some time later, so existence is polled for up to ten
		// seconds.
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
		// Both groups receive message 1 before the removal, so "removed" holds exactly one
		// message.
		removed.await(1);
		client.removeConsumer("rc", "removed");
		// The restart recreates only the consumers still registered, so message 2 reaches only
		// "kept".
		client.restartAllConsumer();
		client.sendMessage("rc", null, "2".getBytes());
		kept.await(2);
		assertEquals(2, kept.messages.size());
		assertEquals(1, removed.messages.size());
		client.close();
	}

	@Test
	public void proxySendAndCollectAndANamedCluster() throws Exception {
		// a client collects on its own cluster, whatever the proxy's default client points to
		KafkaClient own = new KafkaClient(brokers, zkList, "own");
		// Sends mine to owntx and waits for one message on own-group, and the messages it returns
		// include the one just sent.
		assertEquals("mine", new String(own.SendTransactionMessage("owntx", null, "mine".getBytes(), "own-group", 1)
				.get(0).message()));
		own.close();

		// Points the proxy's default client at the test brokers.
		EAP.kafkaProxy.reconnect(brokers, zkList);
		assertTrue(EAP.kafkaProxy.isConnected());
		List<MessageAndMetadata<byte[], byte[]>> got = EAP.kafkaProxy.SendTransactionMessage("tx", null,
				"ask".getBytes(), "tx-group", 1);
		assertEquals("ask", new String(got.get(0).message()));
		EAP.kafkaProxy.createTopic("admin", 1, 1);
		assertTrue(EAP.kafkaProxy.isExist("admin"));

		// Registers a client under the name "second". Lookup returns it until it is closed, and
		// after that lookup throws KafkaException.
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

	/**
	 * A refused probe send leaves a client not connected; callBack returns every message; the async
	 * client's transactional send sees its message, and a plain send meanwhile does not wait for it.
	 */
	@Test
	public void probeCallBackAndAsyncTransaction() throws Exception {
		KafkaClient client = new KafkaClient(brokers, zkList, "probe");
		// the probe topic asks for two in-sync replicas of its one, so the broker refuses the probe
		Properties twoInSync = new Properties();
		twoInSync.put("min.insync.replicas", "2");
		// Drops a leftover probe topic so the new one is created with the two-replica setting.
		dropProbeTopic(client);
		client.createTopic("t_conn_test", 1, 1, twoInSync);
		try {
			client.reconnect(brokers, zkList);
			assertFalse(client.isConnected());
		} finally {
			// Dropped in finally, so later reconnects find no refusing topic even if the assertion
			// fails.
			dropProbeTopic(client);
		}
		// Retries every 200 ms, up to 50 times, until a probe send succeeds.
		for (int i = 0; i < 50 && !client.isConnected(); i++) {
			Thread.sleep(200);
			client.reconnect(brokers, zkList);
		}

		for (int i = 0; i < 3; i++) {
			client.sendMessage("cb", null, ("m" + i).getBytes());
		}
		// Group cb1 is new and reads from the earliest offset, so callBack returns all three
		// messages before the timer ends the stream.
		assertEquals(3, client.callBack(iterator("cb1")).size());
		final KafkaAsyncClient async = new KafkaAsyncClient();
		// A fresh group cb2 lets the async client, built with no servers, read the same three
		// messages.
		assertEquals(3, async.callBack(iterator("cb2")).size());

		async.reconnect(brokers, zkList);
		// EAP.kafka is pointed at the brokers too, and finally resets it by closing it and
		// reconnecting with empty strings.
		EAP.kafka.reconnect(brokers, zkList);
		try {
			final List<String> got = new CopyOnWriteArrayList<String>();
			Thread tx = new Thread() {
				public void run() {
					try {
						for (MessageAndMetadata<byte[], byte[]> m : async.SendTransactionMessage("cb", null,
								"ask".getBytes(), "atx", 1)) {
							got.add(new String(m.message()));
						}
					} catch (Exception e) {
					}
				}
			};
			tx.start();
			// A one-second head start lets the transactional send start waiting before the plain
			// send.
			Thread.sleep(1000);
			async.sendMessage("cb", null, "plain".getBytes());
			tx.join(500);
			// The transaction is still waiting after 500 ms, so the plain send returned without
			// waiting for it.
			assertTrue(tx.isAlive());
			// This join has no time limit; the thread ends once the transactional send returns.
			tx.join();
			assertTrue(got.contains("ask"));
		} finally {
			EAP.kafka.close();
			EAP.kafka.reconnect("", "");
		}
	}

	private static void dropProbeTopic(KafkaClient client) throws Exception {
		if (client.isExist("t_conn_test")) {
			client.deleteTopic("t_conn_test");
		}
		for (int i = 0; i < 100 && client.isExist("t_conn_test"); i++) {
			Thread.sleep(100);
		}
	}

	/** An iterator over topic "cb" from the start for a new group, ended after 5 seconds. */
	private static ConsumerIterator<byte[], byte[]> iterator(String group) {
		Properties p = new Properties();
		p.put("zookeeper.connect", zkList);
		p.put("group.id", group);
		// smallest makes a new group start from the earliest offset, so messages sent earlier are
		// read.
		p.put("auto.offset.reset", "smallest");
		final ConsumerConnector c = Consumer.createJavaConsumerConnector(new ConsumerConfig(p));
		ConsumerIterator<byte[], byte[]> it = c.createMessageStreams(Collections.singletonMap("cb", 1)).get("cb").get(0)
				.iterator();
		// The daemon timer shuts the connector down after five seconds, which ends the iteration
		// so callBack can return.
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				c.shutdown();
			}
		}, 5000);
		return it;
	}
}
