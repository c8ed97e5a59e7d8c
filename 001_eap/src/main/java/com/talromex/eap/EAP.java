/*
 * Static access point to the platform's shared services. Loading the class first registers a JVM
 * shutdown hook, then builds each service as a public static final field in declaration order, so
 * every caller shares one instance per service. redis and redisCluster hold the same client
 * object. shutdown() stops the background pieces in a fixed order: connection pinging, the message
 * client, the scheduler and then the four search engines. The hook itself only logs, so services
 * stop only when shutdown() is called.
 */
package com.talromex.eap;

import com.talromex.eap.blob.impl.BlobStoreFactory;
import com.talromex.eap.communication.ISms;
import com.talromex.eap.communication.Sms;
import com.talromex.eap.communication.email.EMail;
import com.talromex.eap.communication.email.IEMail;
import com.talromex.eap.dict.DictCacheMgr;
import com.talromex.eap.index.BigDataSearchEngine;
import com.talromex.eap.index.HotBigDataSearchEngine;
import com.talromex.eap.index.LuceneIndexer;
import com.talromex.eap.index.SSDBigDataSearchEngine;
import com.talromex.eap.index.SearchEngine;
import com.talromex.eap.jdbc.DaoFactory;
import com.talromex.eap.jdbc.IKeyTool;
import com.talromex.eap.jdbc.KeyTool;
import com.talromex.eap.jms.activemq.MessageClient;
import com.talromex.eap.kafka.KafkaClient;
import com.talromex.eap.kafka.KafkaClientProxy;
import com.talromex.eap.license.PCILicenseClientImpl;
import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.metadata.SchemaDefinitions;
import com.talromex.eap.mx.PingManagedConnections;
import com.talromex.eap.mx.VisitorMonitor;
import com.talromex.eap.org.Departments;
import com.talromex.eap.org.IDepartment;
import com.talromex.eap.org.IUser;
import com.talromex.eap.org.Users;
import com.talromex.eap.pico.ComponentContainer;
import com.talromex.eap.pico.IComponentContainer;
import com.talromex.eap.redis.IRedisClient;
import com.talromex.eap.redis.RedisClient;
import com.talromex.eap.schedule.QuartzScheduleManager;
import com.talromex.eap.schedule.ScheduleManager;
import com.talromex.eap.zookeeper.ZkClient;

import org.quartz.SchedulerException;

/**
 * EAP 应用程序主入口：通过EAP访问基础服务
 * 
 * @see DaoFactory 多数据源JDBC封装
 * @see IComponentContainer 简单的IOC容器
 * @see ISms 短信服务
 * @see IUser 用户信息
 * @see IDepartment 部门信息
 * @see SchemaDefinitions 取得数据模式 
 * @see LuceneIndexer 搜索引擎
 */
public class EAP {
	// 先注册关闭钩子，再初始化各项服务
	static {
		EapServerLog.log.info("Add system shutdown hook");

		// The hook is registered in the static block ahead of the field initializers, so it is in
		// place even if building a later service throws during class initialization.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// Runs when the JVM exits; it only logs and calls none of the services' stop
				// methods.
				EapServerLog.log.info("<<< System exit >>>");
			}
		});
	}

	/**
	 * 处理用户会话等信息
	 */
	public static final IUser user = new Users();
	/**
	 * 处理部门信息
	 */
	public static final IDepartment dept = new Departments();
	/**
	 * 封装多数据源的jdbc
	 */
	public static final DaoFactory jdbc = new DaoFactory();
	/**
	 * 简单的IOC容器
	 */
	public static final IComponentContainer bean = new ComponentContainer();
	/**
	 * 生成唯一的key值，编码等
	 */
	public static final IKeyTool keyTool = new KeyTool();
	/**
	 * 发送短信
	 */
	public static final ISms sms = new Sms();
	/**
	 * 发送邮件
	 */
	public static final IEMail email = new EMail();
	/**
	 * 访问redis
	 */
	public static final IRedisClient redis = RedisClient.getInstance();
	/**
	 * 访问redis集群，与{@link EAP#redis}为同一实例。保留此API为了兼容以前的代码
	 */
	@Deprecated
	public static final IRedisClient redisCluster = redis;
	/**
	 * 可靠的消息传递
	 */
	public static final MessageClient jms = new MessageClient();
	/**
	 * 基于lucene的数据搜索引擎
	 */
	@Deprecated
	public static final LuceneIndexer search = new SearchEngine();
	/**
	 * 数据服务引擎
	 */
	public static final LuceneIndexer bigdata = new BigDataSearchEngine();
	/**
	 * SSD数据服务引擎
	 */
	@Deprecated
	public static final LuceneIndexer ssdbigdata = new SSDBigDataSearchEngine();
	/**
	 * Hot数据服务引擎
	 */
	@Deprecated
	public static final LuceneIndexer hotbigdata = new HotBigDataSearchEngine();
	/**
	 * 资料库对象 
	 */
	public static final SchemaDefinitions schema = new SchemaDefinitions();
	/**
	 * 监视应用性能
	 */
	public static final VisitorMonitor monitor = new VisitorMonitor();
	/**
	 * 对象存储服务，统一封装fdfs，localfs两种模式
	 */
	public static final BlobStoreFactory blob = new BlobStoreFactory();
	/**
	 * 调度管理器
	 */
	public static final ScheduleManager	schedule	= new QuartzScheduleManager();
	/**
	 * license验证
	 */
	public static final PCILicenseClientImpl license = new PCILicenseClientImpl();
	/**
	 * kafka服务: 保留此API为了兼容以前的代码，建议改用{@link EAP#kafkaProxy}。
	 */
	@Deprecated
	public static final KafkaClient kafka = new KafkaClient();
	/**
	 * kafka代理服务
	 */
	public static final KafkaClientProxy kafkaProxy = KafkaClientProxy.getInstance();
	/**
	 * zookeeper对象 
	 */
	public static final ZkClient zkClient = new ZkClient();
	/**
	 * metadata服务
	 */
	public static final DictCacheMgr metadata = DictCacheMgr.getInstance();

	/**
	 * 关闭后台服务引擎
	 */
	public static void shutdown() {
		EapServerLog.log.info("EAP shutdown now!");
		// Stops the connection-ping service before any of the services below are closed.
		PingManagedConnections.stopService();
		// 关闭MQ
		if (null != jms) {
		    // close is skipped when the message client reports no connection.
		    if (jms.isConnected()) {
		        jms.close();
		    }
		}
		// 关闭调度
		try {
			// A SchedulerException from stopping is swallowed so that the search engines below are
			// still stopped.
			schedule.stop();
		} catch (SchedulerException e) {
		}
		// 关闭搜索
		bigdata.stop();
		// All four engines are stopped, including the deprecated ones, because each field is
		// always constructed when the class loads.
		search.stop();
		ssdbigdata.stop();
		hotbigdata.stop();
		EapServerLog.log.info("EAP shutdown finish.");
	}
}
