/*
 * Connects to a Redis cluster from a comma-separated list of seed nodes and exposes the resulting
 * JedisCluster, while taking part in periodic liveness checks through PingManagedConnections. The
 * constructor fixes the pool settings and calls connect, which builds the cluster client, probes
 * it with a read, marks the server running and registers it. ping repeats that probe without
 * touching the running flag, and reconnect closes the client through stop before connect builds a
 * new one.
 */
package com.talromex.eap.redis.impl;

import com.google.common.collect.Sets;
import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.mx.PingConnection;
import com.talromex.eap.mx.PingManagedConnections;
import com.talromex.eap.redis.IRedisServer;

import java.util.Set;
import java.util.UUID;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * 集群实现类
 */
public class RedisServerClusterImpl extends IRedisServer implements PingConnection {

	private String redisIpAndPort;
	private JedisCluster jedisCluster;
	private boolean running = false;

	/**
	 * With blocking disabled, borrowing from an exhausted pool of 200 connections fails at once
	 * instead of waiting.
	 */
	private GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();

	/**
	 * Milliseconds, passed to JedisCluster as its timeout.
	 */
	private int timeout = 10000;

	public RedisServerClusterImpl(String redisIpAndPort) {
		if (jedisCluster != null && running) {
			return;
		}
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

	@Override
	public JedisCluster getClusterResource() {
		return jedisCluster;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	/**
	 * Every comma-separated entry must be host:port, and both parts are trimmed: "hostA:7000,
	 * hostB:7001" gives two seed nodes. An entry without a port fails with an
	 * ArrayIndexOutOfBoundsException and a non-numeric port with a NumberFormatException, thrown
	 * out of the constructor or reconnect.
	 */
	@Override
	public void connect() {
		String[] servers = redisIpAndPort.split(",");
		Set<HostAndPort> hosts = Sets.newHashSet();
		for (String ipPort : servers) {
			String[] ipPortPair = ipPort.split(":");
			hosts.add(
					new HostAndPort(ipPortPair[0].trim(), Integer.valueOf(ipPortPair[1].trim())));
		}
		jedisCluster = new JedisCluster(hosts, timeout, poolConfig);
		try {
			// Reads a random key that almost surely does not exist, only to check that the cluster
			// answers; a failure is logged, yet running is still set and the info message still
			// reports a connection.
			jedisCluster.get(UUID.randomUUID().toString());
		} catch (Exception e) {
			EapServerLog.log.error("<<< Redis cluster model connect failed >>>", e);
		}
		running = true;
		// Runs on every connect, so each reconnect registers this object again.
		PingManagedConnections.add(this);
		EapServerLog.log.info("<<< Redis connected, Cluster model >>>");
	}

	/**
	 * After stop, getClusterResource returns null until connect runs again.
	 */
	@Override
	public void stop() {
		if (running && jedisCluster != null) {
			jedisCluster.close();
			jedisCluster = null;
		}
		running = false;
	}

	/**
	 * Uses the same random-key read as connect; on failure it only logs and returns false.
	 */
	@Override
	public boolean ping() {
		try {
			jedisCluster.get(UUID.randomUUID().toString());
			return true;
		} catch (Exception e) {
			EapServerLog.log.error("Redis连接失败", e);
			return false;
		}
	}

	@Override
	public void reconnect() {
		this.stop();
		this.connect();
	}

}
