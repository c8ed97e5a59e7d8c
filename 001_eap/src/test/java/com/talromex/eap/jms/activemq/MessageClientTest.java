/*
 * Runs MessageClient against an ActiveMQ broker started in this JVM on a free port. The tests
 * cover queue and topic consumers with selectors, every message type, delivery modes, reconnecting
 * after the broker stops and returns, the session pool size, ping running alongside close and
 * reconnect, and the lifecycle of EAP.jms. Received queues each handled message so that the test
 * thread waits up to five seconds for it. A test that restarts the broker replaces the static
 * field, and stop() closes whichever broker is current.
 */
package com.talromex.eap.jms.activemq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talromex.eap.EAP;
import com.talromex.eap.TestServers;
import com.talromex.eap.jms.activemq.MessageClient.Type;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** MessageClient against an in-process ActiveMQ broker on a free port. */
public class MessageClientTest {
	private static int port;
	private static BrokerService broker;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		port = TestServers.freePort();
		broker = TestServers.activemq(port);
		url = "tcp://127.0.0.1:" + port;
	}

	@AfterClass
	public static void stop() throws Exception {
		broker.stop();
	}

	/**
	 * Called on the client's consumer threads; the blocking queue hands each message over to the
	 * test thread.
	 */
	static class Received extends MessageHandler {
		final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

		@Override
		protected void handle(Message message) {
			messages.add(message);
		}

		Message next() throws InterruptedException {
			// Returns null after five seconds without a message, so a lost delivery fails an
			// assertion instead of hanging the test.
			return messages.poll(5, TimeUnit.SECONDS);
		}
	}

	@Test
	public void queueMessagesWithPropertiesSelectorAndDeliveryMode() throws Exception {
		// The second argument 2 is the pool size that the pool test below checks as the broker's
		// connection count.
		MessageClient client = new MessageClient(url, 2);
		assertTrue(client.isConnected());
		Received a = new Received();
		// With the selector kind = 'a', message B does not match and is not delivered to this
		// handler, so only A arrives.
		client.createConsumer(Type.queue, "orders", 2, "kind = 'a'", a);
		client.sendTextMessage(Type.queue, "orders", Collections.<String, Object>singletonMap("kind", "b"), "B",
				DeliveryMode.PERSISTENT);
		client.sendTextMessage(Type.queue, "orders", Collections.<String, Object>singletonMap("kind", "a"), "A",
				DeliveryMode.NON_PERSISTENT);
		Message m = a.next();
		assertEquals("A", ((TextMessage) m).getText());
		assertEquals(DeliveryMode.NON_PERSISTENT, m.getJMSDeliveryMode());
		// Waiting 500 ms and getting nothing confirms that B never reached this handler.
		assertNull(a.messages.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void mapObjectAndBytesMessagesToATopic() throws Exception {
		MessageClient client = new MessageClient(url, 2);
		Received r = new Received();
		// The empty selector lets every message on the topic through.
		client.createConsumer(Type.topic, "news", 3, "", r);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("n", 7);
		map.put("s", "text");
		client.sendMapMessage(Type.topic, "news", Collections.<String, Object>singletonMap("p", 1L), map,
				DeliveryMode.PERSISTENT);
		// A Long travels in an ObjectMessage and comes back equal to 42L.
		client.sendObjectMessage(Type.topic, "news", 42L, DeliveryMode.PERSISTENT);
		client.sendBytesMessage(Type.topic, "news", new byte[] { 1, 2 }, DeliveryMode.PERSISTENT);
		// The three messages arrive in send order (map, object, bytes), so each cast matches.
		MapMessage mm = (MapMessage) r.next();
		assertEquals(7, mm.getInt("n"));
		assertEquals("text", mm.getString("s"));
		assertEquals(1L, mm.getLongProperty("p"));
		assertEquals(42L, ((ObjectMessage) r.next()).getObject());
		BytesMessage bm = (BytesMessage) r.next();
		byte[] bytes = new byte[2];
		bm.readBytes(bytes);
		assertArrayEquals(new byte[] { 1, 2 }, bytes);
		// one consumer on a topic whatever number was asked
		assertNull(r.messages.poll(500, TimeUnit.MILLISECONDS));
	}

	/** The ping thread reconnects and recreates the consumers, but not a removed one. */
	@Test
	public void brokerGoneAndBackKeepsConsumersButNotRemovedOnes() throws Exception {
		MessageClient client = new MessageClient(url, 2);
		Received kept = new Received();
		Received removed = new Received();
		client.createConsumer(Type.queue, "kept", 1, "", kept);
		client.createConsumer(Type.queue, "removed", 1, "", removed);
		// removeConsumer takes only the destination name.
		client.removeConsumer("removed");
		broker.stop();
		broker.waitUntilStopped();
		// Waits up to 30 seconds for the client to notice the broker is gone before starting a new
		// one, so the reconnect path really runs.
		for (int i = 0; i < 300 && client.isConnected(); i++) {
			Thread.sleep(100);
		}
		// The new broker takes the same port, so the client's URL still works, and the field is
		// replaced so stop() closes this broker.
		broker = TestServers.activemq(port);
		for (int i = 0; i < 300 && !client.isConnected(); i++) {
			Thread.sleep(100);
		}
		assertTrue(client.isConnected());
		client.sendTextMessage(Type.queue, "kept", "k", DeliveryMode.PERSISTENT);
		client.sendTextMessage(Type.queue, "removed", "r", DeliveryMode.PERSISTENT);
		assertEquals("k", ((TextMessage) kept.next()).getText());
		// Queue "removed" has no consumer any more, so its message stays on the broker and nothing
		// reaches the handler within a second.
		assertNull(removed.messages.poll(1, TimeUnit.SECONDS));
	}

	/**
	 * A disconnected client's next session keeps the pool at its size; ping() runs safely while
	 * another thread empties and refills the pool; a reconnect keeps one consumer per topic.
	 */
	@Test
	public void poolSizePingAlongsideChangesAndOneTopicConsumerAfterReconnect() throws Exception {
		// This test uses its own broker so that the connection count below belongs to this client
		// alone.
		BrokerService own = TestServers.activemq(TestServers.freePort());
		try {
			final MessageClient client = new MessageClient(
					own.getTransportConnectors().get(0).getPublishableConnectString(), 2);
			// Even with the client marked disconnected, taking and returning a session leaves two
			// connections on the broker, the pool size given.
			client.setDisConnected();
			client.returnSession(client.getSession("q"));
			assertEquals(2, own.getTransportConnectors().get(0).getConnections().size());

			Received r = new Received();
			client.createConsumer(Type.topic, "once", 1, "", r);
			// After the reconnect the topic consumer exists only once, so t is delivered a single
			// time.
			client.reconnect();
			client.sendTextMessage(Type.topic, "once", "t", DeliveryMode.PERSISTENT);
			assertEquals("t", ((TextMessage) r.next()).getText());
			assertNull(r.messages.poll(1, TimeUnit.SECONDS));

			// For two seconds one thread closes and reconnects while this thread pings; a
			// RuntimeException on either side is stored in failure.
			final long end = System.currentTimeMillis() + 2000;
			final Exception[] failure = new Exception[1];
			Thread changer = new Thread() {
				public void run() {
					try {
						while (System.currentTimeMillis() < end) {
							client.close();
							client.reconnect();
						}
					} catch (RuntimeException e) {
						failure[0] = e;
					}
				}
			};
			changer.start();
			try {
				while (changer.isAlive()) {
					client.ping();
				}
			} catch (RuntimeException e) {
				failure[0] = e;
			}
			changer.join();
			// The changer thread writes failure[0], and join() comes before this read so that
			// write is visible here.
			assertNull(failure[0]);
		} finally {
			own.stop();
		}
	}

	/** EAP.jms: idle with ActiveMQServerBrokerURL empty; once pointed at a broker, EAP.shutdown closes it. */
	@Test
	public void eapJmsIdleWithoutServerAndClosedByShutdown() throws Exception {
		// With no broker URL set, EAP.jms is not connected and a send throws.
		assertFalse(EAP.jms.isConnected());
		try {
			EAP.jms.sendTextMessage(Type.queue, "q", "x", DeliveryMode.PERSISTENT);
			fail();
		} catch (Exception expected) {
		}
		BrokerService own = TestServers.activemq(TestServers.freePort());
		try {
			EAP.jms.setBrokerURL(own.getTransportConnectors().get(0).getPublishableConnectString());
			EAP.jms.reconnect();
			assertTrue(EAP.jms.isConnected());
			EAP.jms.sendTextMessage(Type.queue, "q", "x", DeliveryMode.PERSISTENT);
			EAP.shutdown();
			assertFalse(EAP.jms.isConnected());
			// After shutdown the broker shows no connections from EAP.jms.
			assertEquals(0, own.getTransportConnectors().get(0).getConnections().size());
		} finally {
			own.stop();
		}
	}
}
