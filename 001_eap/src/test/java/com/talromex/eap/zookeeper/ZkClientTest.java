/*
 * Starts an in-process ZooKeeper on a free port once for the class and points new ZkClient
 * instances at it, while EAP.zkClient, never given an address, stays idle. The tests cover
 * persistent nodes, forced creation of missing parents, deletes, an ephemeral node that goes away
 * with its client's session, and a watcher filter that receives a data change made through a
 * second client.
 */
package com.talromex.eap.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talromex.eap.EAP;
import com.talromex.eap.TestServers;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ZkClient against an in-process ZooKeeper on a free port. */
public class ZkClientTest {
	private static ServerCnxnFactory zk;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		int port = TestServers.freePort();
		zk = TestServers.zookeeper(port);
		url = "127.0.0.1:" + port;
	}

	@AfterClass
	public static void stop() {
		zk.shutdown();
	}

	@Test
	public void noServerSetStaysIdle() throws Exception {
		// EAP.zkClient was never given a server, so it is not alive, and close on it still returns
		// normally.
		assertFalse(EAP.zkClient.isAlive());
		EAP.zkClient.close();
	}

	@Test
	public void nodesDataChildrenAndDelete() throws Exception {
		ZkClient c = new ZkClient(url);
		assertTrue(c.isAlive());
		c.createPersistent("/app", "1");
		c.set("/app", "2");
		assertEquals("2", c.get("/app"));
		// The missing parents a and b are created on the way and read back as empty strings.
		c.forceCreatePersistent("/app/a/b/c", "deep");
		assertEquals("deep", c.get("/app/a/b/c"));
		assertEquals("", c.get("/app/a/b"));
		assertEquals(Arrays.asList("a"), c.getChildren("/app"));
		c.deleteLastVersion("/app/a/b/c");
		c.deleteAllVersion("/app/a/b");
		assertFalse(c.exists("/app/a/b"));
		assertEquals(Collections.emptyList(), c.getChildren("/app/a"));

		ZkClient other = new ZkClient(url);
		other.createEphemeral("/app/session", "x");
		assertTrue(c.exists("/app/session"));
		// Closing the other client ends its session, so the server removes its ephemeral node.
		other.close();
		assertFalse(c.exists("/app/session"));
		c.close();
		assertFalse(c.isAlive());
	}

	@Test
	public void watcherFilterIsCalledWhenItsPathChanges() throws Exception {
		ZkClient c = new ZkClient(url);
		final BlockingQueue<WatchedEvent> events = new ArrayBlockingQueue<WatchedEvent>(10);
		c.createPersistent("/watched", "1");
		c.addWatcherFilter("/watched", new WatcherFilter() {
			@Override
			public void filter(String filterPath, WatchedEvent event) {
				events.add(event);
			}
		});
		assertTrue(c.existsWatcherFilter("/watched"));
		// A separate client makes the change, so the event c receives is the one the server sends
		// for its watch.
		new ZkClient(url).set("/watched", "2");
		// Waits up to five seconds and gives null if no event came.
		WatchedEvent event = events.poll(5, TimeUnit.SECONDS);
		assertEquals(EventType.NodeDataChanged, event.getType());
		assertEquals("/watched", event.getPath());
		c.close();
	}
}
