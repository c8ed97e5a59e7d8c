package com.talromex.eap.mx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talromex.eap.TestServers;
import com.talromex.eap.redis.IRedisClient;
import com.talromex.eap.redis.impl.RedisClientStandAloneImpl;

import org.junit.Test;

/** The ping thread keeps a Redis connection checked while its server is gone, and reconnects. */
public class PingManagedConnectionsTest {

	@Test
	public void redisServerGoneAndBack() throws Exception {
		int port = TestServers.freePort();
		Process redis = TestServers.redis(port);
		IRedisClient r = new RedisClientStandAloneImpl("127.0.0.1:" + port);
		r.set("x", "1");
		redis.destroy();
		redis.waitFor();
		// With the server gone, a command fails with a RuntimeException instead of blocking.
		try {
			r.get("x");
			fail();
		} catch (RuntimeException expected) {
		}
		// two ping passes fail and reconnect; the connection stays registered once
		Thread.sleep(11000);
		// Reconnecting must not register the same connection a second time.
		assertEquals(1, PingManagedConnections.list().size());
		// The server comes back on the same port, so the old client object reaches it without
		// being rebuilt.
		redis = TestServers.redis(port);
		try {
			r.set("x", "2");
			assertEquals("2", r.get("x"));
		} finally {
			redis.destroy();
		}
	}
}
