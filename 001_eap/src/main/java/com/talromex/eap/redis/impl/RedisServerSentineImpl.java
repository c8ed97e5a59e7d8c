/*
 * Obtains Redis connections through Redis Sentinel, from a comma-separated list of sentinel
 * addresses, for the master named redisHA. The constructor sets the pool limits and calls connect,
 * which builds a JedisSentinelPool, borrows one connection kept only for ping checks, and
 * registers the server with PingManagedConnections. A failed ping clears running; reconnect then
 * tears everything down through stop before connect builds it again, while getResource hands out
 * pooled connections for commands.
 */
package com.talromex.eap.redis.impl;

import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.mx.PingConnection;
import com.talromex.eap.mx.PingManagedConnections;
import com.talromex.eap.redis.IRedisServer;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisSentinelPool;

/**
 * 哨兵实现类
 */
public class RedisServerSentineImpl extends IRedisServer implements PingConnection {

	private String redisIpAndPort;
	private JedisSentinelPool jedisPool;
	/**
	 * Borrowed in connect and held until stop, so it occupies one of the pool's connections for as
	 * long as the server runs.
	 */
	private Jedis pingJedis;

	private GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();

	private boolean running = false;
	private int timeout = 10000;

	public RedisServerSentineImpl(String redisIpAndPort) {
		this.redisIpAndPort = redisIpAndPort;
		// 设置最大等待时间10s
		poolConfig.setMaxWaitMillis(10000L);
		// 最大空闲连接数
		poolConfig.setMaxIdle(200);
		// 设置最大连接数
		poolConfig.setMaxTotal(200);
		// 设置是否阻塞
		poolConfig.setBlockWhenExhausted(false);
		connect();
	}

	/**
	 * After stop, jedisPool is null and this throws a NullPointerException until connect builds a
	 * new pool.
	 */
	@Override
	public Jedis getResource() {
		return jedisPool.getResource();
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void connect() {
		// Skips the rebuild while a pool exists and the last check succeeded; once a ping has
		// failed, running is false and connect goes on.
		if (jedisPool != null && running) {
			return;
		}
		// Sentinel addresses stay as host:port strings and are only trimmed: "hostA:26379,
		// hostB:26379" yields two entries.
		Set<String> sentinelsHPSet = new HashSet<>();
		for (String ipPort : redisIpAndPort.split(",")) {
			sentinelsHPSet.add(ipPort.trim());
		}
		try {
			// redisHA is the fixed master name the sentinels are asked for; if building the pool
			// or borrowing the ping connection fails, running is left false.
			jedisPool = new JedisSentinelPool("redisHA", sentinelsHPSet, poolConfig, timeout);
			pingJedis = jedisPool.getResource();
			running = true;
		} catch (Exception e) {
			EapServerLog.log.error("<<< Redis sentine model connect failed >>>", e);
			running = false;
		}
		// Registration happens on every connect, whether it succeeded or not, and again on each
		// reconnect; the info message that follows is logged in both cases.
		PingManagedConnections.add(this);
		EapServerLog.log.info("<<< Redis connected, Stand Alone model >>>");
	}

	@Override
	public void stop() {
		// Also after a failed ping has cleared running, so that connect() does not leave the old
		// pool and ping connection open when it replaces them.
		if (pingJedis != null && pingJedis.isConnected()) {
			pingJedis.disconnect();
			pingJedis = null;
		}
		if (jedisPool != null) {
			jedisPool.destroy();
			jedisPool = null;
		}
		running = false;
	}

	/**
	 * If connect failed, pingJedis is null and the resulting NullPointerException is caught like
	 * any other error, so ping returns false. Any answer other than PONG also clears running.
	 */
	@Override
	public boolean ping() {
		try {
			String ret = pingJedis.ping();
			if ("PONG".equals(ret)) {
				return true;
			}
		} catch (Exception e) {
			EapServerLog.log.error(e);
		}
		running = false;
		return false;
	}

	@Override
	public void reconnect() {
		this.stop();
		this.connect();
	}

}
