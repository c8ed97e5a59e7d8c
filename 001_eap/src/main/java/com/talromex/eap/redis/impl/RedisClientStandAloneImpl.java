/*
 * Forwards string, list and hash commands to a single Redis server through pooled Jedis
 * connections taken from one IRedisServer held in a static field. Every call borrows its own
 * connection, so no connection is held between calls and instances share nothing but that server.
 * Batch methods queue several commands on one Pipeline and send them together with
 * syncAndReturnAll, which returns the replies in the order they were queued; single-key methods
 * call Jedis directly. A constructor taking an address must run before any command, and any
 * failure reaches the caller wrapped in a RuntimeException.
 */
package com.talromex.eap.redis.impl;

import com.talromex.eap.redis.IRedisClient;
import com.talromex.eap.redis.IRedisServer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * 单机实现类
 */
public class RedisClientStandAloneImpl implements IRedisClient {

	/**
	 * Static, so it belongs to the class: every instance, including ones built with the
	 * no-argument constructor, sends its commands to the server set most recently by the address
	 * constructor.
	 */
	static IRedisServer server;
	
	/**
	 * This constructor leaves the shared server as it is. If no instance has ever been built with
	 * an address, isRunning() is false and the other calls fail with a NullPointerException.
	 */
	public RedisClientStandAloneImpl() {
	}

	/**
	 * Builds a standalone server, which connects and registers for ping checks in its own
	 * constructor, and swaps it into the static field, so instances created earlier switch to it
	 * as well.
	 */
	public RedisClientStandAloneImpl(String redisIpAndPort) {
		server = new RedisServerStandAloneImpl(redisIpAndPort);
	}

	@Override
	public boolean isRunning() {
		// False both before any address constructor has run and after the server has marked itself
		// not running, for example after a failed ping.
		return server != null && server.isRunning();
	}

	@Override
	public boolean exists(String key) {
		Jedis jedis = null;
		// Every method follows this pattern: borrow a connection, run the command, and wrap any
		// failure in a RuntimeException. The finally block returns the connection on both paths;
		// returnBrokenResource does nothing, so after a failure it is handed back once.
		try {
			jedis = server.getResource();
			return jedis.exists(key);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * Returns null when the key does not exist; a key holding a non-string type makes Redis reply
	 * with an error, which arrives here wrapped in a RuntimeException.
	 */
	@Override
	public String get(String key) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.get(key);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}


	/**
	 * A plain SET also clears any expiry the key had, so calling this on an expiring key makes it
	 * permanent.
	 */
	@Override
	public void set(String key, String value) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			jedis.set(key, value);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}


	/**
	 * SET and EXPIRE go out together on one pipeline, so only one round trip is paid. A zero or
	 * negative expiry skips EXPIRE and the key persists; for example set("k", "v", 0) sends only
	 * SET.
	 */
	@Override
	public void set(String key, String value, int expiredInSeconds) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			Pipeline pl = jedis.pipelined();
			pl.set(key, value);
			if (expiredInSeconds > 0) {
				pl.expire(key, expiredInSeconds);
			}
			// The replies are read and dropped; the call only flushes the pipeline and waits for
			// the server.
			pl.syncAndReturnAll();
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}


	/**
	 * Each array is a pair with the key at index 0 and the value at index 1; all pairs share one
	 * expiry, which SETEX sets together with the value. The result holds one reply per pair, in
	 * list order. An array shorter than two elements fails with an ArrayIndexOutOfBoundsException,
	 * wrapped like any other failure.
	 */
	@Override
	public List<Object> lset(List<String[]> kvPairs,int expiredInSeconds) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			Pipeline pl = jedis.pipelined();
			for (String[] kv : kvPairs) {
				pl.setex(kv[0], expiredInSeconds, kv[1]);
			}
			return pl.syncAndReturnAll();
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	

	/**
	 * Returns the list length after the push; a missing key is created as a new list.
	 */
	@Override
	public long lpush(String key, String value) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.lpush(key, value);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * Zero for a missing key.
	 */
	@Override
	public long llen(String key) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.llen(key);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}
	
	/**
	 * Pushes each value to the head in turn, so the last argument ends up first: lpush("k", "a",
	 * "b") leaves the list as b, a.
	 */
	@Override
	public long lpush(String key,String... strings) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.lpush(key, strings);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}


	/**
	 * For each pair, pushes the value at index 1 onto the list named at index 0, then trims that
	 * list. LTRIM's end index is inclusive, so size is the index of the last element kept and size
	 * + 1 elements survive: with size 9 the ten newest entries remain. The result holds two
	 * replies per pair, the new length from LPUSH and then the reply from LTRIM.
	 */
	@Override
	public List<Object> lpush(List<String[]> kvList,int size) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			Pipeline pl = jedis.pipelined();
			for (String[] kvStr : kvList) {
				pl.lpush(kvStr[0], kvStr[1]);
				pl.ltrim(kvStr[0], 0, size);
			}
			return pl.syncAndReturnAll();
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * Runs LPUSH and EXPIRE as two separate round trips rather than a pipeline, so the expiry
	 * restarts on every push. If EXPIRE fails, the value has already been pushed and the caller
	 * still gets a RuntimeException. Returns the length reported by LPUSH.
	 */
	@Override
	public long lpush(String key, String value, int seconds) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			long lpush = jedis.lpush(key, value);
			jedis.expire(key, seconds);
			return lpush;
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * Pushes the same value onto each listed key; the result has one length reply per key, in
	 * array order.
	 */
	@Override
	public List<Object> lpush(String[] key, String value) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			Pipeline pl = jedis.pipelined();
			for (int i = 0; i < key.length; i++) {
				pl.lpush(key[i], value);
			}
			return pl.syncAndReturnAll();
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * Queues number LPOP commands and sends them at once. Once the list is empty each further pop
	 * yields null, so popping 3 from a list holding a, b gives a, b, null. A number of zero or
	 * less queues nothing.
	 */
	@Override
	public List<Object> lpop(String key, long number) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			Pipeline pl = jedis.pipelined();
			for (long i = 0; i < number; i++) {
				pl.lpop(key);
			}
			return pl.syncAndReturnAll();
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}
	
	/**
	 * number follows LREM's count rule: a positive count removes that many matches from the head,
	 * a negative one from the tail, and zero removes every match. The count of removed items is
	 * dropped.
	 */
	@Override
	public void lrem(String key,int number, String value) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			jedis.lrem(key, number,value);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * Applies the same LREM to every key in one pipeline; the replies are dropped.
	 */
	@Override
	public void lrem(String[] key,int number, String value) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			Pipeline pl = jedis.pipelined();
			for (int i = 0; i < key.length; i++) {
				pl.lrem(key[i], number, value);
			}
			pl.syncAndReturnAll();
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * start and end are inclusive and may be negative to count from the tail, so 0 and -1 return
	 * the whole list.
	 */
	@Override
	public List<String> lrange(String key, int start, int end) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.lrange(key, start, end);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}
	
	/**
	 * One reply per key, each a list of strings, in the iteration order of the set. The result
	 * carries no keys, so matching replies to keys means walking the same set again in the same
	 * order.
	 */
	@Override
	public List<Object> lrange(Set<String> keys, int start, int end) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			Pipeline pl = jedis.pipelined();
			for (String key:keys) {
				pl.lrange(key, start, end);
			}
			return pl.syncAndReturnAll();
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}
	
	/**
	 * Returns null when the list is empty or missing.
	 */
	@Override
	public String lpop(String key) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.lpop(key);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * Appends the values to the tail in argument order and returns the new length.
	 */
	@Override
	public long rpush(String key, String... values) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.rpush(key, values);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}
	
	@Override
	public String rpop(String key) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.rpop(key);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * Tail-side twin of lpop(String, long): once the list is empty, the remaining entries are
	 * null, and a number of zero or less queues nothing.
	 */
	@Override
	public List<Object> rpop(String key, int number) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			Pipeline pl = jedis.pipelined();
			for (int i = 0; i < number; i++) {
				pl.rpop(key);
			}
			return pl.syncAndReturnAll();
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * KEYS walks the whole keyspace in one command and returns every matching key at once; the
	 * pattern uses Redis glob syntax such as user:*.
	 */
	@Override
	public Set<String> keys(String pattern) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.keys(pattern);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	@Override
	public boolean hexists(String key, String field) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.hexists(key, field);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * Null if either the hash or the field is missing.
	 */
	@Override
	public String hget(String key, String field) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.hget(key, field);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * A missing key gives an empty map, not null.
	 */
	@Override
	public Map<String, String> hgetall(String key) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.hgetAll(key);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * The list has one entry per requested field, in the same order, with null for each missing
	 * field.
	 */
	@Override
	public List<String> hmget(String key, String[] fields) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.hmget(key, fields);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * Sent through a one-command pipeline; sync waits for the reply but drops it, so whether the
	 * field was new is not reported.
	 */
	@Override
	public void hset(String key, String field, String value) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			Pipeline pl = jedis.pipelined();
			pl.hset(key, field, value);
			pl.sync();
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * All entries of the map are written by one HMSET on a one-command pipeline, and its reply is
	 * dropped as in hset.
	 */
	@Override
	public void hmset(String key, Map<String, String> hash) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			Pipeline pl = jedis.pipelined();
			pl.hmset(key, hash);
			pl.sync();
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	@Override
	public Set<String> hkeys(String key) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.hkeys(key);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	@Override
	public List<String> hvals(String key) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.hvals(key);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * Zero for a missing key.
	 */
	@Override
	public long hlen(String key) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.hlen(key);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * Returns 1 if the field was removed and 0 if the field or the hash did not exist.
	 */
	@Override
	public long hdel(String key, String field) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.hdel(key, field);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * Deletes all given keys in a single DEL; the count of deleted keys is dropped.
	 */
	@Override
	public void del(String... keys) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			jedis.del(keys);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * A missing key counts as 0, so the first call returns 1; a value that is not an integer makes
	 * Redis reply with an error, surfaced as a RuntimeException.
	 */
	@Override
	public long incr(String key) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.incr(key);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}
	
	/**
	 * step may be negative to decrement: with a stored value of 10 and a step of -3 the result is
	 * 7.
	 */
	@Override
	public long incrBy(String key, long step) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.incrBy(key, step);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * Same as incrBy for one field of a hash; a missing hash or field starts from 0.
	 */
	@Override
	public long hincrBy(String key, String field, long step) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.hincrBy(key, field, step);
		} catch (Exception e) {
			server.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

	/**
	 * Returns 1 when the timeout was set and 0 when the key does not exist. Unlike the other
	 * methods, the catch block skips returnBrokenResource; the finally block still hands the
	 * connection back.
	 */
	@Override
	public long expire(String key, int value) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.expire(key, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}
	
	/**
	 * Binary-key variant with the same results and the same failure handling as the String
	 * version.
	 */
	@Override
	public long expire(byte[] key, int value) {
		Jedis jedis = null;
		try {
			jedis = server.getResource();
			return jedis.expire(key,value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			server.returnResource(jedis);
		}
	}

}
