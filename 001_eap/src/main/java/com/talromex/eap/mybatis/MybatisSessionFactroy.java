/*
 * All three methods synchronize on the class, so the map is never touched by two threads at once.
 * init always builds a factory and replaces any entry. getSqlSessionFactory builds one only when
 * the entry is missing or null, and returns the cached one otherwise. destroy stores null, so the
 * next getSqlSessionFactory for that name builds anew. A failed build is logged, leaves the map as
 * it was, and makes getSqlSessionFactory return null; a later call tries again.
 */
package com.talromex.eap.mybatis;

import com.talromex.eap.log.EapServerLog;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * Caches one SqlSessionFactory per application name, all built from the same classpath file
 * resources/mybatis-config.xml (001_eap's jar carries one; a web app's WEB-INF/classes/resources/
 * mybatis-config.xml comes first).
 */
public class MybatisSessionFactroy {
	/**
	 * A plain HashMap, relying on the class-level synchronization of every method that uses it.
	 */
	private static Map<String,SqlSessionFactory> sqlSessionMaps=new HashMap<String,SqlSessionFactory>();
	private MybatisSessionFactroy(){
		
	}
	private static String lock="";
	/**
	 * 初始化mybatis
	 */
	public static synchronized void init(String appName) {
		Reader reader = null;
		try {
			EapServerLog.log.info("appName:"+appName+" MybatisSessionFactroy 创建开始");
			String resource  = "resources/mybatis-config.xml";
			reader = Resources.getResourceAsReader(resource);
			// If parsing throws, the put below is skipped and any earlier entry for appName stays.
			SqlSessionFactory _sqlSessionFactory = new SqlSessionFactoryBuilder().build(reader);
			sqlSessionMaps.put(appName, _sqlSessionFactory);
			EapServerLog.log.info("appName:"+appName+" MybatisSessionFactroy 创建完成");
		} catch (Exception e) {
			EapServerLog.log.error("appName:"+appName+" MybatisSessionFactroy 创建失败", e);
		} finally {
			// The reader is closed whether or not the build succeeded; a close failure is only
			// logged.
			try {
				if(reader!=null){
					reader.close();
				}
			} catch (IOException e) {
				EapServerLog.log.error("appName:"+appName+" reader 关闭失败", e);
			}
		}
	}

	/**
	 * 获取SqlSessionFactory
	 */
	public static synchronized SqlSessionFactory getSqlSessionFactory(String appName) {
		Reader reader = null;
		SqlSessionFactory _sqlSessionFactory=null;
		try {
			// The map is read and written under the class lock, as in init and destroy, so
			// concurrent first calls build one factory.
			if(sqlSessionMaps.get(appName)==null){
				synchronized (lock) {
					EapServerLog.log.info("appName:"+appName+" MybatisSessionFactroy 创建开始");
					String resource  ="resources/mybatis-config.xml";
					reader = Resources.getResourceAsReader(resource);
					_sqlSessionFactory = new SqlSessionFactoryBuilder().build(reader);
					sqlSessionMaps.put(appName, _sqlSessionFactory);
					EapServerLog.log.info("appName:"+appName+" MybatisSessionFactroy 创建完成");
				}
			}else{
				// Cache hit: no file is read, so the reader stays null and the finally block does
				// nothing.
				_sqlSessionFactory=sqlSessionMaps.get(appName);
			}
			
		} catch (Exception e) {
			EapServerLog.log.error("appName:"+appName+" MybatisSessionFactroy 创建失败", e);
		} finally {
			try {
				if(reader!=null){
					reader.close();
				}
			} catch (IOException e) {
				EapServerLog.log.error("appName:"+appName+" reader 关闭失败", e);
			}
		}
		// Null when the configuration could not be read or parsed.
		return _sqlSessionFactory;
	}
	
	public static synchronized void destroy(String appName) {
		// Keeps the key with a null value instead of removing it, which getSqlSessionFactory
		// treats the same as absent.
		sqlSessionMaps.put(appName,null);
	}
}
