package com.talromex.eap.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

/**
 * Redis 服务端连接的基类：单机、哨兵、集群三种模式各自实现连接管理。
 * <p>
 * Pooled modes override {@link #getResource()}; the cluster mode overrides
 * {@link #getClusterResource()}. A borrowed Jedis goes back to its pool through
 * {@link #returnResource(Jedis)}, or {@link #returnBrokenResource(Jedis)} on failure.
 */
public abstract class IRedisServer {

	/**
	 * The Jedis handed back by returnBrokenResource on the current thread. The clients call
	 * returnResource right after it in a finally block, and that second call must not close the
	 * same Jedis again: once back in the pool it may already belong to another thread.
	 */
	private final ThreadLocal<Jedis> returnedAsBroken = new ThreadLocal<Jedis>();

	/**
	 * Borrows a connection from the pool. Modes without a Jedis pool do not support it.
	 */
	public Jedis getResource() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " has no Jedis pool");
	}

	/**
	 * Returns the cluster client. Only the cluster mode supports it.
	 */
	public JedisCluster getClusterResource() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " is not a cluster");
	}

	public abstract boolean isRunning();

	public abstract void connect();

	public abstract void stop();

	/**
	 * Hands a borrowed connection back to its pool. Null is ignored, and so is a connection
	 * already handed back by returnBrokenResource on this thread.
	 */
	public void returnResource(Jedis jedis) {
		Jedis broken = returnedAsBroken.get();
		returnedAsBroken.remove();
		if (jedis == null || jedis == broken) {
			return;
		}
		jedis.close();
	}

	/**
	 * Hands back a connection after a failed command. Jedis flags its connection as broken on
	 * socket errors, and the pool then destroys it instead of keeping it idle.
	 */
	public void returnBrokenResource(Jedis jedis) {
		if (jedis == null) {
			return;
		}
		returnedAsBroken.set(jedis);
		jedis.close();
	}
}
