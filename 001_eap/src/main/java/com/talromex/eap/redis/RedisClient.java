package com.talromex.eap.redis;

import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.redis.impl.RedisClientStandAloneImpl;
import com.talromex.eap.util.StringUtil;

/**
 * Redis 客户端入口：按控制台配置 REDIS_SERVER（host:port）创建单机客户端。
 */
public final class RedisClient {

	private static IRedisClient instance;

	private RedisClient() {
	}

	/**
	 * Builds the client once, from the console setting REDIS_SERVER. When the setting is empty,
	 * the client stays idle: nothing connects, and its calls fail.
	 */
	public static synchronized IRedisClient getInstance() {
		// The first client is kept for the life of the class, even an idle one. A later change to
		// REDIS_SERVER does not reach it.
		if (instance != null) {
			return instance;
		}
		String server = AppHandle.getHandle("console").getProperty("REDIS_SERVER", "");
		if (StringUtil.isNull(server)) {
			EapServerLog.log.info("未配置redis信息");
			instance = new RedisClientStandAloneImpl();
		} else {
			// The trimmed host:port goes to the stand-alone client.
			instance = new RedisClientStandAloneImpl(server.trim());
		}
		return instance;
	}
}
