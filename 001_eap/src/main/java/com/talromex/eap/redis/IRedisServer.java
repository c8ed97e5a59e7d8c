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
	 * Borrows a connection from the pool. Modes without a Jedis pool do not support it.
	 */
	public Jedis getResource() {
		// This base always throws, so a caller on a cluster must use getClusterResource instead.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " has no Jedis pool");
	}

	/**
	 * Returns the cluster client. Only the cluster mode supports it.
	 */
	public JedisCluster getClusterResource() {
		// This base always throws, so pooled modes are reached only through getResource.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " is not a cluster");
	}

	public abstract boolean isRunning();

	public abstract void connect();

	public abstract void stop();

	/**
	 * Hands a borrowed connection back to its pool; null is ignored. Jedis.close() hands a
	 * connection that failed on its socket back as broken, and the pool then destroys it.
	 */
	public void returnResource(Jedis jedis) {
		if (jedis != null) {
			jedis.close();
		}
	}

	/**
	 * Called after a failed command. It does nothing: the clients call returnResource right after
	 * it in their finally block, and a second close would disconnect a connection that may
	 * already belong to another thread.
	 */
	public void returnBrokenResource(Jedis jedis) {
	}
}
