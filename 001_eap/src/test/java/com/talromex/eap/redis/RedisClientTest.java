/*
 * Drives EAP.redis against a real redis-server process. Methods run in name order because a_ needs
 * EAP.redis still without a server. redis() then starts the server on first use, and building a
 * RedisClientStandAloneImpl with its address points the shared EAP.redis at it; stop() destroys
 * that process after the class. The c_ test starts its own master and sentinel, kills each server
 * object's ping connection through a raw Jedis, and counts server clients to check what reconnect
 * leaves open.
 */
package com.talromex.eap.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talromex.eap.EAP;
import com.talromex.eap.TestServers;
import com.talromex.eap.mx.PingConnection;
import com.talromex.eap.redis.impl.RedisClientStandAloneImpl;
import com.talromex.eap.redis.impl.RedisServerSentineImpl;
import com.talromex.eap.redis.impl.RedisServerStandAloneImpl;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * EAP.redis (REDIS_SERVER empty in the console) against redis-server on a free port: the server
 * is set by building the client with its address, which all client instances share.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RedisClientTest {
	private static int port;
	private static Process redis;

	/**
	 * The new client is discarded; building it is what gives EAP.redis the address, so later calls
	 * reuse the same server.
	 */
	private static IRedisClient redis() throws Exception {
		if (redis == null) {
			port = TestServers.freePort();
			redis = TestServers.redis(port);
			new RedisClientStandAloneImpl("127.0.0.1:" + port);
		}
		return EAP.redis;
	}

	@AfterClass
	public static void stop() {
		if (redis != null) {
			redis.destroy();
		}
	}

	@Test
	public void a_noServerSetStaysIdle() {
		assertFalse(EAP.redis.isRunning());
		try {
			EAP.redis.get("k");
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void b_stringsCountersListsHashesKeysAndPipelines() throws Exception {
		IRedisClient r = redis();
		assertTrue(r.isRunning());
		r.set("s", "v");
		// The key is given an expiry of 1, and after the 1.5 s sleep below it no longer exists.
		r.set("e", "v", 1);
		assertEquals("v", r.get("s"));
		assertTrue(r.exists("e"));
		Thread.sleep(1500);
		assertFalse(r.exists("e"));
		// lset writes each [key, value] pair with the given expiry and answers one result per
		// pair, three here.
		assertEquals(3, r.lset(Arrays.asList(new String[] { "p1", "1" }, new String[] { "p2", "2" },
				new String[] { "p3", "3" }), 60).size());
		assertEquals("2", r.get("p2"));

		assertEquals(1, r.incr("n"));
		assertEquals(6, r.incrBy("n", 5));
		assertEquals(2, r.hincrBy("h", "c", 2));

		assertEquals(3, r.lpush("l", "a", "b", "c"));
		assertEquals(4, r.rpush("l", "z"));
		// lpush puts each value at the head in turn, so a, b, c read back reversed, and rpush adds
		// z at the tail.
		assertEquals(Arrays.asList("c", "b", "a", "z"), r.lrange("l", 0, -1));
		assertEquals("c", r.lpop("l"));
		// After lpop the list holds three elements, so a count of 4 pops z, a, b and gives null
		// for the fourth slot.
		assertEquals(Arrays.asList("z", "a", "b", null), r.rpop("l", 4));
		r.lpush(Arrays.asList(new String[] { "t", "1" }, new String[] { "t", "2" }, new String[] { "t", "3" }), 1);
		assertEquals(Arrays.asList("3", "2"), r.lrange("t", 0, -1));
		r.lrem(new String[] { "t" }, 0, "3");
		assertEquals(1, r.llen("t"));

		Map<String, String> hash = new HashMap<String, String>();
		hash.put("f1", "1");
		hash.put("f2", "2");
		r.hmset("h", hash);
		r.hset("h", "f3", "3");
		assertEquals("3", r.hget("h", "f3"));
		// h already held field c from hincrBy, so with f1, f2 and f3 it has four fields.
		assertEquals(4, r.hlen("h"));
		assertEquals(Arrays.asList("1", null), r.hmget("h", new String[] { "f1", "no" }));
		assertEquals(1, r.hdel("h", "f1"));
		assertFalse(r.hexists("h", "f1"));

		assertEquals(2, r.keys("p[12]").size());
		r.del("p1", "p2");
		assertNull(r.get("p1"));
		assertEquals(1, r.expire("p3", 100));
		assertEquals(Collections.emptySet(), r.keys("p[12]"));

		// a failed command surfaces its own error, and the connection serves the next call
		try {
			// t holds a list, so GET on it fails with the server's wrong-type error.
			r.get("t");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof JedisDataException);
		}
		assertEquals(1, r.llen("t"));
	}

	/** After a failed ping, reconnect closes the old pool: its idle connection does not stay open. */
	@Test
	public void c_reconnectAfterAFailedPingClosesTheOldPool() throws Exception {
		int p = TestServers.freePort();
		int sp = TestServers.freePort();
		Process master = TestServers.redis(p);
		File conf = File.createTempFile("sentinel", ".conf");
		Files.write(conf.toPath(), ("port " + sp + "\nbind 127.0.0.1\nsentinel monitor redisHA 127.0.0.1 " + p
				+ " 1\n").getBytes());
		Process sentinel = new ProcessBuilder("redis-server", conf.getPath(), "--sentinel").start();
		try (Jedis raw = new Jedis("127.0.0.1", p)) {
			// Waits at most 100 × 100 ms for the sentinel port to accept connections before its
			// server object is built.
			for (int i = 0; i < 100 && !listens(sp); i++) {
				Thread.sleep(100);
			}
			failPingAndReconnect(new RedisServerStandAloneImpl("127.0.0.1:" + p), raw);
			failPingAndReconnect(new RedisServerSentineImpl("127.0.0.1:" + sp), raw);
		} finally {
			sentinel.destroy();
			master.destroy();
		}
	}

	private static <S extends IRedisServer & PingConnection> void failPingAndReconnect(S s, Jedis raw)
			throws Exception {
		// Borrowing and closing a resource leaves a connection idle in the pool, which reconnect
		// is expected to close.
		s.getResource().close();
		// This ping opens the connection that shows up in the client list with cmd=ping.
		s.ping();
		int before = clients(raw);
		for (String c : raw.clientList().split("\n")) {
			// Only clients whose last command was ping are killed; the sentinel's own connections
			// carry name=sentinel and are skipped.
			if (c.contains("cmd=ping") && !c.contains("name=sentinel")) {
				// The regex keeps only the addr field of the client-list line, the host:port that
				// CLIENT KILL takes.
				raw.clientKill(c.replaceAll(".* addr=(\\S+).*", "$1"));
			}
		}
		assertFalse(s.ping());
		s.reconnect();
		Thread.sleep(300);
		// the ping connection was killed and replaced; the old pool's idle one is closed
		assertEquals(before - 1, clients(raw));
	}

	/**
	 * Counts the server's clients, leaving out those named sentinel.
	 */
	private static int clients(Jedis raw) {
		int n = 0;
		for (String c : raw.clientList().split("\n")) {
			n += c.contains("name=sentinel") ? 0 : 1;
		}
		return n;
	}

	/**
	 * Answers true once something on the port accepts a TCP connection.
	 */
	private static boolean listens(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
