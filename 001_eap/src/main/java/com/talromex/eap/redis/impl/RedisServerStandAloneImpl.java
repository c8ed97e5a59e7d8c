/*
 * Connects to one Redis server through a JedisPool and keeps one borrowed connection for liveness
 * checks. The constructor sets the pool limits, calls connect and registers the server once with
 * PingManagedConnections. getResource serves command connections from the pool; a failed ping
 * clears running, after which reconnect runs stop and then connect to build a fresh pool.
 */
package com.talromex.eap.redis.impl;

import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.mx.PingConnection;
import com.talromex.eap.mx.PingManagedConnections;
import com.talromex.eap.redis.IRedisServer;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Protocol;

/**
 * 单机实现类
 */
public class RedisServerStandAloneImpl extends IRedisServer implements PingConnection {

	private String redisIpAndPort;
	private JedisPool jedisPool;
	private Jedis pingJedis;

	private GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();

	private boolean running = false;
	private int timeout = 10000;

	public RedisServerStandAloneImpl(String redisIpAndPort) {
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
		// Registered here rather than in connect, so reconnect does not add it again.
		PingManagedConnections.add(this);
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
		if (jedisPool != null && running) {
			return;
		}
		// Only the first comma-separated entry is used, and the port is optional:
		// "hostA:7000,hostB" connects to hostA on 7000, while "hostA" alone uses
		// Protocol.DEFAULT_PORT, the standard 6379.
		String[] ipPortPair = redisIpAndPort.split(",")[0].split(":");
		String ip = ipPortPair[0].trim();
		int port = Protocol.DEFAULT_PORT;
		if (ipPortPair.length == 2) {
			port = Integer.parseInt(ipPortPair[1].trim());
		}
		jedisPool = new JedisPool(poolConfig, ip, port, timeout);
		// running is set as soon as the pool exists, before any connection is tried; if borrowing
		// the ping connection below fails, running stays true with pingJedis null until the next
		// ping clears it.
		running = true;
		try {
			pingJedis = jedisPool.getResource();
		} catch (Exception e) {
			EapServerLog.log.error("<<< Redis stand alone model connect failed >>>", e);
		}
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
	 * A null pingJedis, left by a failed borrow in connect, counts as a failed ping, as does any
	 * answer other than PONG or any exception.
	 */
	@Override
	public boolean ping() {
		if (pingJedis != null) {
			try {
				String ret = pingJedis.ping();
				if ("PONG".equals(ret)) {
					return true;
				}
			} catch (Exception e) {
				EapServerLog.log.error(e);
			}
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
