/*
 * Keeps a round-robin pool of Kafka async producers for sending keyed byte messages, with pool and
 * flag changes guarded by the monitor syncObj. The broker list comes from the console
 * application's KAFKA_BROKER_LIST property or from reconnect(brokerList, zkList). Three flags
 * track health: inited once connection properties are built, connected once a test send to
 * t_conn_test succeeds, and error after a failed send, close or reconnect. ping is healthy only
 * when inited and connected are set and error is clear, and a successful reconnect rebuilds the
 * pool and clears error. SendTransactionMessage adds a send-then-consume round trip through
 * EAP.kafka.
 */
package com.talromex.eap.kafka;

import com.talromex.eap.EAP;
import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.mx.PingConnection;
import com.talromex.eap.mx.PingManagedConnections;
import com.talromex.eap.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import kafka.consumer.ConsumerIterator;
import kafka.javaapi.producer.Producer;
import kafka.message.MessageAndMetadata;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

/**
 * 此客户端仅用于发送普通的消息，无管理动作
 */
public class KafkaAsyncClient implements PingConnection{
	/**
	 * Every synchronized block in the class locks this object, so nested calls such as getProducer
	 * inside reconnect re-enter the same monitor.
	 */
	private Object syncObj = new Object();
	private List<Producer<byte[], byte[]>> producers = new ArrayList<Producer<byte[], byte[]>>();
	private ProducerConfig producerConfig;
	private Properties connectProps;
	
	/**
	 * Target pool size; initProducer and recreateProducer stop adding once producers.size()
	 * reaches it.
	 */
	private int producerNum = 10;
	/**
	 * Next pool slot for getProducer; it can point past the end after producers are removed, and
	 * is then reset to 0.
	 */
	private int currProducerIndex = 0;
	
	private boolean inited;
	private boolean connected;
	private boolean error;
	
	private String brokerList;
	private String zkList;
	private static final String CONN_TEST_TOPIC = "t_conn_test";
	
	public KafkaAsyncClient(){
		initClient(false);
		initProducer();
		// With no broker list, inited stays false and the client is never registered for pinging;
		// connected also stays false, so every later send throws.
		if(inited) {
			PingManagedConnections.add(this);
			try {
				this.getProducer().send(new KeyedMessage<byte[], byte[]>(CONN_TEST_TOPIC,"".getBytes()));
				connected = true;
			} catch (Exception e) {
				connected = false;
				error = true;
			}
		}
	}
	
	private void initClient(boolean reconnect){
		synchronized (syncObj) { 
			connectProps = new Properties();

			// reconnect(brokerList, zkList) passes true so the list it has just stored is not
			// replaced by the property.
			if(!reconnect)
				brokerList = AppHandle.getHandle("console").getProperty("KAFKA_BROKER_LIST", "");
			if (StringUtil.isNull(brokerList)) {
				EapServerLog.errorLog.error("kafka.metadata.broker.list is null,please set it first");
				connected = false;
				error = true;
				return;
			}
			connectProps.put("metadata.broker.list", brokerList);
			// Async producers that do not wait for broker acknowledgement (acks 0), batch up to
			// 100 messages or 10000 ms, retry once and cap messages at 512000 bytes.
			connectProps.put("producer.type", "async");
			connectProps.put("request.required.acks", "0");
			connectProps.put("compression.codec", "none");
			connectProps.put("serializer.class", "kafka.serializer.DefaultEncoder");
			connectProps.put("queue.buffering.max.ms", "10000") ;
			connectProps.put("queue.buffering.max.messages", "100") ;
			connectProps.put("batch.num.messages", "100") ;
			connectProps.put("message.send.max.retries", "1") ;
			connectProps.put("message.max.bytes", "512000") ;
			producerConfig = new ProducerConfig(connectProps);
			// inited is set only after a full config is built; an early return leaves connectProps
			// as a fresh empty Properties.
			inited = true;
		}
	}
	
	private void initProducer() {
		synchronized (syncObj) { 
			try {
				if(producers.size() >= producerNum)
					return;
				
				if(!inited)
					initClient(false);
				
				for(int i=0; i < producerNum;i++) {
					// Each producer gets its own ProducerConfig built from the same connectProps.
					producerConfig = new ProducerConfig(connectProps);
					producers.add(new Producer<byte[], byte[]> (producerConfig));
				}
			} catch (Exception e) {
				EapServerLog.errorLog.error("初始化kafka生产者异常",e);
			}
		}
	}
	
	private Producer<byte[], byte[]> getProducer() throws Exception{
		synchronized (syncObj) {
			if(!inited)
				initClient(false);
			
			if(!connected) //未连接时先尝试补充生产者缓存
				initProducer();
			
			if(producers.isEmpty()) 
				throw new KafkaException("Kafka生产者缓存为空,brokerList:"+brokerList+",zkList:"+zkList);
			
			// With 10 producers, index 10 wraps to 0, so successive calls cycle through slots 0 to
			// 9.
			if(currProducerIndex >= producers.size())
				currProducerIndex = 0;
			
			return producers.get(currProducerIndex ++ );
		}
	}
	
	public void sendMessage(String topicName, byte[] key, byte[] message)throws Exception {
		// A topic that StringUtil.isNull rejects, or a null message, is dropped without error.
		if(StringUtil.isNull(topicName) || message == null)
			return;
		
		if(!inited)
			this.initClient(false);
		
		// Checked before a producer is taken: a failed constructor test or reconnect blocks every
		// send until a later reconnect sets connected.
		if(!connected) {
			throw new KafkaException("Kafka还未连接成功，请检查配置！,brokerList:"+brokerList+",zkList:"+zkList);
		}
		
		KeyedMessage<byte[], byte[]> km = new KeyedMessage<byte[], byte[]>(topicName, key, message);
		Producer<byte[], byte[]> producer = null;
		try {
			producer = this.getProducer();
			producer.send(km);
		} catch (Exception e) {
			EapServerLog.errorLog.error("发送kafka消息异常,producer:"+producer+",topic:"+topicName+",errMsg:"+e.getMessage());
			// Once set, ping reports unhealthy until a reconnect finishes without error.
			error = true;
			throw new KafkaException(e);
		}
	}
	
	
	/**
	 * 发送事务性消息
	 */
	public List<MessageAndMetadata<byte[], byte[]>> SendTransactionMessage(String topicName, byte[] key, byte[] message,final String groupId,int partitionThreadNum) throws Exception {
		// The 3-second wait below releases the lock, so plain sends and reconnects go on meanwhile.
		synchronized (syncObj) {
			// Invalid input returns null rather than an empty list.
			if(StringUtil.isNull(topicName) || message == null) 
				return null;
			
			if(!inited)
				this.initClient(false);
			
			if(!connected) {
				throw new KafkaException("Kafka还未连接成功，请检查配置！,brokerList:"+brokerList+",zkList:"+zkList);
			}
			
			KeyedMessage<byte[], byte[]> km = new KeyedMessage<byte[], byte[]>(topicName, key, message);
			Producer<byte[], byte[]> producer = null;
			try {
				producer = this.getProducer();
				producer.send(km);
				// The async producer holds a message for up to 10 s; closing it sends the message
				// now, and a new producer takes its place in the pool.
				producers.remove(producer);
				producer.close();
				// The swap keeps the pool at producerNum; on the failure path below, the removed
				// producer is not replaced.
				recreateProducer();
				EapServerLog.log.debug("发送kafka消息完毕,producer:"+producer+",topic:"+topicName+",msg:"+message);
				
			} catch (Exception e) {
				EapServerLog.errorLog.error("发送kafka消息异常,producer:"+producer+",topic:"+topicName+",errMsg:"+e.getMessage());
				if(producer!=null) {//出现异常时清理生产者
					producers.remove(producer);
					producer.close();
				}
				error = true;
				throw new KafkaException(e);
			}
			//同步处理消息
			final List<MessageAndMetadata<byte[], byte[]>> finalResult = Collections.synchronizedList(new ArrayList<MessageAndMetadata<byte[], byte[]>>());
			// The handler's list is filled on consumer threads while this thread waits, then read
			// after the wait.
			EAP.kafka.createConsumer(topicName,groupId,partitionThreadNum, new MessageHandler() {
				@Override
				public void handle(MessageAndMetadata<byte[], byte[]> data) throws Exception {
					finalResult.add(data);
				}
			});
			//休眠3秒判断是否取得数据
			syncObj.wait(3000);
			// The consumer is removed in both branches, so it never outlives this call; an empty
			// result becomes a RuntimeException.
			if(finalResult.size()>0){
				EAP.kafka.removeConsumer(topicName,groupId);
				EapServerLog.log.info("["+groupId+"]消费者接收到["+topicName+"]一共["+finalResult.size()+"]条数据");
				return finalResult;
			}else{
				EAP.kafka.removeConsumer(topicName,groupId);
				throw new RuntimeException("kafka未收到任何消息,已断开连接！");
			}
		}
	} 
	
	/**
	 * Drains the iterator, adding each message to the list and pausing 200 ms after each one.
	 */
	public List<MessageAndMetadata<byte[], byte[]>> callBack(ConsumerIterator<byte[], byte[]> iterator) {
		List<MessageAndMetadata<byte[], byte[]>> finalResult = new ArrayList<MessageAndMetadata<byte[], byte[]>>();
		boolean flag = false;
		// Takes every message until the iterator is empty; the recursive call then finds it empty.
		while(iterator.nonEmpty()) {
			MessageAndMetadata<byte[], byte[]> next = iterator.next();
			// Decodes the payload with the platform default charset for printing only.
			System.out.println(new String(next.message()));
			finalResult.add(next);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			flag = true;
		}
		if(flag){
			flag = false;
			callBack(iterator);
		}
		return finalResult;
	}
	
	
	/**
	 * If any close throws, clear is skipped and the list keeps every entry, including producers
	 * already closed; error is set.
	 */
	private void closeAllProducer() {
		synchronized (syncObj) {
			if(!inited)
				initClient(false);
			
			try {
				for(Producer<byte[], byte[]> p : producers) 
					p.close();
				producers.clear();
			} catch (Exception e) {
				EapServerLog.errorLog.error("移除所有kafka主题生产者异常,errMsg:"+e.getMessage());
				error = true;
			}
		}
	}
	
	/**
	 * Leaves inited and connected unchanged; a later send finds an empty pool and throws, unless
	 * connected is false, in which case getProducer first refills the pool.
	 */
	public void close()throws Exception {
		synchronized (syncObj) { 
			closeAllProducer();
		}
	}

	/**
	 * Returns the live Properties used to build producers, not a copy.
	 */
	public Properties getConnectProps() {
		synchronized (syncObj) {
			return connectProps;
		}
	}

	public boolean isInited() {
		synchronized (syncObj) {
			return inited;
		}
	}

	public boolean isConnected() {
		synchronized (syncObj) {
			return connected;
		}
	}
	
	public String getBrokerList() {
		return brokerList;
	}

	public String getZkList() {
		return zkList;
	}

	/**
	 * Pure flag check under the lock; it sends nothing to the broker.
	 */
	@Override
	public boolean ping() {
		synchronized (syncObj) {
			return inited && connected && !error;
		}
	} 
	
	/**
	 * Re-reads the broker list, replaces the whole pool, and sets connected only after a test send
	 * through one pooled producer succeeds.
	 */
	@Override
	public void reconnect() {
		synchronized (syncObj) {
			EapServerLog.log.info("start kafka reconnect...");
			initClient(false);
			closeAllProducer();
			initProducer();
			try {
				this.getProducer().send(new KeyedMessage<byte[], byte[]>(CONN_TEST_TOPIC,"".getBytes()));
				connected = true;
				//然后需要将坏掉的生产者移除
				Iterator<Producer<byte[], byte[]>> iterator = producers.iterator();
				while(iterator.hasNext()) {
					try {
						Producer<byte[], byte[]> producer = iterator.next();
						// Each producer gets a keyed test message, and any producer whose send
						// throws is dropped from the pool.
						producer.send(new KeyedMessage<>(CONN_TEST_TOPIC, "1".getBytes() ,"".getBytes()));
					}catch(Exception e) {
						iterator.remove();
						EapServerLog.errorLog.error("测试kafka生产者连接情况异常" + e.getMessage());
					}
				}
				recreateProducer();//重建生产者
				// error is cleared only after the test send, the pruning and the refill all
				// complete without an exception.
				error = false;
				EapServerLog.log.info("kafka当前生产者数量：" + producers.size()) ;
			} catch (Exception e) {
				EapServerLog.errorLog.error("kafka重连失败："+e.getMessage(),e);
				// Any failure leaves the client disconnected, so sendMessage throws until a
				// reconnect succeeds.
				connected = false;
				error = true;
			}
			
		}	
	}
	
	//重建并补齐当前的生产者
	private void recreateProducer() {
		synchronized (syncObj) {
			// Adds one producer per call and recurses until the pool is full; with 8 producers and
			// producerNum 10, it adds two and returns on the third call.
			if(producers.size() >= producerNum)
				return;
			
			if(!inited)
				initClient(false);
			
			producerConfig = new ProducerConfig(connectProps);
			producers.add(new Producer<byte[], byte[]> (producerConfig));
			recreateProducer();
			return;
		}
	}

	/**
	 * Same sequence as reconnect(), but with the given lists; initClient(true) keeps them, and
	 * zkList is only stored for messages and getZkList.
	 */
	public void reconnect(String brokerList,String zkList) {
		synchronized (syncObj) {
			EapServerLog.log.info("start kafka reconnect. brokerlist:"+brokerList+",zkList:"+zkList);
			this.brokerList = brokerList;
			this.zkList = zkList;
			initClient(true);
			closeAllProducer();
			initProducer();
			try {
				this.getProducer().send(new KeyedMessage<byte[], byte[]>(CONN_TEST_TOPIC,"".getBytes()));
				connected = true;
				Iterator<Producer<byte[], byte[]>> iterator = producers.iterator();
				while(iterator.hasNext()) {
					try {
						Producer<byte[], byte[]> producer = iterator.next();
						producer.send(new KeyedMessage<>(CONN_TEST_TOPIC, "1".getBytes() ,"".getBytes()));
					}catch(Exception e) {
						iterator.remove();
						EapServerLog.errorLog.error("测试kafka生产者连接情况异常" + e.getMessage());
					}
				}
				recreateProducer();//重建生产者
				error = false;
				EapServerLog.log.info("kafka当前生产者数量：" + producers.size()) ;
			} catch (Exception e) {
				EapServerLog.errorLog.error("kafka重连失败：,brokerList:"+this.brokerList+",zkList:"+this.zkList,e);
				connected = false;
				error = true;
			}
		}
	}
}
