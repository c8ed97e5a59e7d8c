package com.talromex.eap.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Redis 客户端操作：字符串、列表、哈希及键的过期等常用命令。
 * Every command failure comes back as a RuntimeException.
 */
public interface IRedisClient {

	/**
	 * When the client is idle, its calls fail.
	 */
	boolean isRunning();

	boolean exists(String key);

	String get(String key);

	void set(String key, String value);

	/**
	 * A non-positive expiredInSeconds stores the value with no expiry.
	 */
	void set(String key, String value, int expiredInSeconds);

	/**
	 * Sets each {key, value} pair with the same expiry; one reply per pair.
	 */
	List<Object> lset(List<String[]> kvPairs, int expiredInSeconds);

	long lpush(String key, String value);

	long llen(String key);

	long lpush(String key, String... strings);

	/**
	 * Pushes each {key, value} pair and trims its list to indexes 0..size.
	 */
	List<Object> lpush(List<String[]> kvList, int size);

	/**
	 * Pushes the value and sets the list to expire seconds after this push.
	 */
	long lpush(String key, String value, int seconds);

	/**
	 * Pushes the same value onto every key; one list length per key.
	 */
	List<Object> lpush(String[] key, String value);

	/**
	 * Pops number elements from the head; null for each pop past the end.
	 */
	List<Object> lpop(String key, long number);

	/**
	 * Redis LREM: number > 0 removes from the head, < 0 from the tail, and 0 removes every match.
	 */
	void lrem(String key, int number, String value);

	void lrem(String[] key, int number, String value);

	/**
	 * Both ends are inclusive, and negative indexes count from the tail, so 0, -1 returns the
	 * whole list.
	 */
	List<String> lrange(String key, int start, int end);

	/**
	 * One reply per key, in the set's iteration order.
	 */
	List<Object> lrange(Set<String> keys, int start, int end);

	String lpop(String key);

	long rpush(String key, String... values);

	String rpop(String key);

	/**
	 * Pops number elements from the tail; null for each pop past the end.
	 */
	List<Object> rpop(String key, int number);

	/**
	 * Glob pattern such as user:*. The server walks every key, so the cost grows with the
	 * database.
	 */
	Set<String> keys(String pattern);

	boolean hexists(String key, String field);

	String hget(String key, String field);

	Map<String, String> hgetall(String key);

	List<String> hmget(String key, String[] fields);

	void hset(String key, String field, String value);

	void hmset(String key, Map<String, String> hash);

	Set<String> hkeys(String key);

	List<String> hvals(String key);

	long hlen(String key);

	long hdel(String key, String field);

	void del(String... keys);

	/**
	 * A missing key counts as 0, so the first incr returns 1. A non-integer value fails.
	 */
	long incr(String key);

	long incrBy(String key, long step);

	long hincrBy(String key, String field, long step);

	/**
	 * value is in seconds. Redis returns 1 when the expiry is set and 0 when the key does not
	 * exist.
	 */
	long expire(String key, int value);

	long expire(byte[] key, int value);
}
