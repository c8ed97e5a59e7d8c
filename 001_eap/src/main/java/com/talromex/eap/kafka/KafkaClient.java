/*
 * Wraps one Kafka cluster, given by a broker list and a ZooKeeper list, as a lazily set-up client
 * that sends byte-array messages, starts and stops topic consumers, and creates, checks and
 * deletes topics. The send and consumer methods first call init, which under syncObj builds the
 * producer and consumer properties, fills the producer pool, registers the client with
 * PingManagedConnections and confirms the link with a blocking test send. The inited, connected
 * and error flags it leaves decide whether later init calls redo setup and what ping reports.
 * Consumer work is delegated to a KafkaConsumerFactory made once, while each topic administration
 * call opens and closes its own ZkUtils session. close tears down consumers and producers and
 * drops the client from KafkaClientProxy by name.
 */
package com.talromex.eap.kafka;

import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.mx.PingConnection;
import com.talromex.eap.mx.PingManagedConnections;
import com.talromex.eap.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import kafka.admin.AdminUtils;
import kafka.consumer.ConsumerIterator;
import kafka.message.MessageAndMetadata;
import kafka.utils.ZkUtils;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.security.JaasUtils;

public class KafkaClient  implements PingConnection,IKafkaClientProxy {
	
	/**
	 * Lock shared by init, initClient, initProducer and reconnect(String,String); the nested
	 * synchronized blocks re-enter it on the same thread.
	 */
	private Object syncObj = new Object();
	private String name;
	/**
	 * Pool filled by initProducer up to producerNum; getProducer always hands out the element at
	 * index 0.
	 */
	private List<KafkaProducer<byte[], byte[]>> producers =new ArrayList<>();	
	private KafkaConsumerFactory consumerFactory; 
	private KafkaCommandClient  commandClient = new KafkaCommandClient();
	private Properties producerProps = new Properties();
    private Properties consumerProps = new Properties();
    /**
     * Target pool size: with 1, initProducer creates a single producer.
     */
    private int producerNum = 1;
    private int currProducerIndex = 0;
    /**
     * inited means the properties were built, connected means a test send succeeded, and error is
     * set by any failing operation; ping needs the first two true and error false.
     */
    private boolean inited;
    private boolean connected;
    private boolean error;	   
    /**
     * brokerList and zkList stay null when a constructor finds no configuration, so initClient
     * later fails and init returns false.
     */
    private String brokerList;
    private String zkList;
    /**
     * Topic for the empty-payload test sends in init and both reconnect methods.
     */
    private static final String  CONN_TEST_TOPIC = "t_conn_test";
 
	
	/**
	 * Reads the cluster settings from the "console" app handle. When KAFKA_BROKER_LIST is empty,
	 * every field, name included, stays null and only an info line is logged.
	 */
	public KafkaClient() {
		if(AppHandle.getHandle("console").getProperty("KAFKA_BROKER_LIST","").equals("")){
			EapServerLog.log.info("未配置kafka信息");
		}else{
			this.brokerList=AppHandle.getHandle("console").getProperty("KAFKA_BROKER_LIST","");
			//优先取KAFKA的ZK配置
			this.zkList=AppHandle.getHandle("console").getProperty("ZK_KAFKA_LIST", "");
			//如kafka的zk未配置，则取公共的ZK配置
			if(this.zkList.isEmpty()){
				this.zkList=AppHandle.getHandle("console").getProperty("ZK_LIST", "");
			}
			this.name = "default";
		}
	}
	
	/**
	 * Same lookup as the no-argument constructor, but the client keeps the given name;
	 * KafkaClientProxy builds its default client through this one.
	 */
	public KafkaClient(String name) {
		if(AppHandle.getHandle("console").getProperty("KAFKA_BROKER_LIST","").equals("")){
			EapServerLog.log.info("未配置kafka信息");
			}else{
				this.brokerList=AppHandle.getHandle("console").getProperty("KAFKA_BROKER_LIST","");
				//优先取KAFKA的ZK配置
				this.zkList=AppHandle.getHandle("console").getProperty("ZK_KAFKA_LIST", "");
				//如kafka的zk未配置，则取公共的ZK配置
				if(this.zkList.isEmpty()){
					this.zkList=AppHandle.getHandle("console").getProperty("ZK_LIST", "");
				}
				this.name = name;
			}
	}
	
	
	
	/**
	 * Takes the lists directly; if StringUtil.isNull holds for either, nothing is stored, not even
	 * name, so init fails later.
	 */
	public KafkaClient(String brokerList,String zkList,String name) {
		if(StringUtil.isNull(brokerList)||StringUtil.isNull(zkList) ){
			EapServerLog.log.info("kafka信息为空");			
		}else{
			this.brokerList=brokerList;
			this.zkList=zkList;
			this.name = name;
		}
		
	}
	
	
	private boolean init()
    {
        synchronized (this.syncObj)
        {
            boolean result = true;
            // Setup runs only while not inited or not connected; once both hold, init returns true
            // without touching the cluster.
            if ((!this.inited) || (!connected))
            {            	
                result = initClient();
                // Producers are built only when initClient succeeded; initProducer returns at once
                // if the pool is already full.
                if (!(connected)&&(result))
                {
                    result = initProducer();
                }

                // The test is gated on inited rather than result, so it still runs after an
                // initProducer failure; with an empty pool getProducer throws and the catch sets
                // error.
                if (this.inited)
                {
                    PingManagedConnections.add(this);
                    try
                    {
                        // A test send to CONN_TEST_TOPIC with an empty payload confirms the
                        // producer works: its result is awaited, so a failed send throws. Only
                        // after it succeeds is connected set, which stops later calls from
                        // repeating setup.
                        this.getProducer().send(new ProducerRecord<>(CONN_TEST_TOPIC, "".getBytes())).get();
                        this.connected = true;
                      
                    }
                    catch (Exception e)
                    {
                        EapServerLog.errorLog.error("测试kafka生产者异常:" + e.getMessage(), e);
                        this.connected = false;
                        this.error = true;
                        
                        result = false;
                    }
                }
            }
            if (!result) {
             	EapServerLog.errorLog.error("kafka初始化异常 ,brokerList:" + this.brokerList + ",zkList:" + this.zkList);
             }
            return result;            
        }
      
    }

	
	 private boolean initClient()
     {
         synchronized (this.syncObj)
         {
         
             // Fresh Properties on every call; objects handed out earlier by getProducerProps or
             // getConsumerProps keep the previous settings.
             this.producerProps = new Properties();
             this.consumerProps = new Properties();
             if (StringUtil.isNull( this.brokerList ))
             {
                 EapServerLog.errorLog.error("kafka.metadata.broker.list is null,please set it first");
                 this.connected = false;
                 this.error = true;
                 return false;
             }
             if (StringUtil.isNull(this.zkList))
             {
                 EapServerLog.errorLog.error("kafka.zookeeper.connect is null,please set it first");
                 this.connected = false;
                 this.error = true;
                 return false;
             }

             // Keys for the ZooKeeper-based consumer; the whole set is passed to
             // KafkaConsumerFactory.createConsumer.
             consumerProps.put("zookeeper.connect", zkList);
             consumerProps.put("zookeeper.session.timeout.ms", "5000");
             consumerProps.put("rebalance.backoff.ms", "2000");
             consumerProps.put("rebalance.max.retries", "10");
             consumerProps.put("auto.commit.enable", "true");
             consumerProps.put("auto.commit.interval.ms", "5000");
             // A new group starts at the oldest message, so a consumer made right after a send
             // (SendTransactionMessage) still gets it.
             consumerProps.put("auto.offset.reset", "smallest");
           
			 // acks=all waits for every in-sync replica, retries=0 means the producer does not
			 // resend a failed record, and batch.size is in bytes, so 500 keeps batches small.
			 producerProps.put("bootstrap.servers", brokerList);
			 producerProps.put("acks", "all");
			 producerProps.put("compression.type", "none");
			 producerProps.put("batch.size", "500");
			 producerProps.put("retries", "0");
			 //使用字节数组序列化类
			 producerProps.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
			 producerProps.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");	

			
             
             // The factory is made only on the first successful call, so consumers it holds
             // survive later initClient runs such as those in reconnect.
             if (!(this.inited)) {
                consumerFactory = new KafkaConsumerFactory();
            }
             
             this.inited = true;
             return true;
         }
     }

     private boolean initProducer()     {
    	 synchronized (this.syncObj)
         {
    		 try         
	    	 {
    			 // With producerNum 1, an empty pool gets one new producer and a pool of one
    			 // returns true at once.
    			 if (producers.size() >= producerNum) {
    	              return true;
    	           }
    			 // The boolean result of initClient is not checked here.
    			 if (!(this.inited)) {
    	                initClient();
    	            }
    			 for(int i = 0;i<producerNum;i++){
    			   
    				 producers.add( new KafkaProducer<byte[], byte[]>(this.producerProps));
    			 }
  	    	 }
	    	 catch (Exception ex)
	    	 {
	    		 EapServerLog.errorLog.error("初始化kafka生产者异常",ex);
	    		 return false;
	    	 }
            return true;         
    	 } 
     }

     /**
      * Throws KafkaException naming both lists when the pool is empty; callers treat that as a
      * send failure.
      */
     private KafkaProducer<byte[], byte[]> getProducer() throws Exception{
          //取第一个生产者
    	  if(producers.isEmpty()){
    		  throw new KafkaException("Kafka生产者缓存为空,brokerList:" + this.brokerList + ",zkList:" + this.zkList);
    	  }
    	  currProducerIndex = 0;
    	  return producers.get(currProducerIndex);
	
    }

	/**
	 * Returns quietly for a blank topic or null message and does nothing when init fails. The send
	 * is not awaited, so only exceptions thrown while handing the record to the producer reach the
	 * catch.
	 */
	@Override
	public void sendMessage(String topicName, byte[] key, byte[] message) throws Exception {
		
		if(StringUtil.isNull(topicName) || message==null){
			return;
		}
		if(init()){
			 ProducerRecord<byte[], byte[]> km = new ProducerRecord<>(topicName, key, message);
			 KafkaProducer<byte[], byte[]> producer=null;
			 try
			 {
				 producer = this.getProducer();
				 producer.send(km);		
				
			 }catch (Exception e)
		     {								 
				 EapServerLog.errorLog.error("发送kafka消息异常,producer:" + producer + ",topic:" + topicName + ",errMsg:" + e.getMessage());
				 // The failing producer is taken out of the pool and closed, and error is set, so
				 // ping reports false until a reconnect clears it.
				 if (producer!=null) {
					producers.remove(producer);
					 producer.close();
				}
				 error = true;
				 throw new KafkaException(e);
		     }			
			
			          
		}

	}
	
	
	/**
	 * Sends one message, then consumes the same topic through this client for a fixed 3000
	 * ms and returns whatever arrived in that window. An empty result throws. A blank topic or
	 * null message returns null.
	 */
	@Override
	public List<MessageAndMetadata<byte[], byte[]>> SendTransactionMessage(String topicName, byte[] key,
			byte[] message, String groupId,int partitionThreadNum) throws Exception {
		
		if(StringUtil.isNull(topicName) || message==null){
			return null;
		}
		List<MessageAndMetadata<byte[], byte[]>> finalResult= Collections.synchronizedList(new ArrayList<>());
		// If init fails, the empty list is returned without throwing.
		if(init()){
			ProducerRecord<byte[], byte[]> km = new ProducerRecord<>(topicName, key, message);
			 KafkaProducer<byte[], byte[]> producer=null;
			 try
			 {
				 producer = getProducer();
				 producer.send(km);
				 EapServerLog.log.debug("发送kafka消息完毕,producer:" + producer + ",topic:" + topicName + ",msg:"+message);
			 }catch (Exception e)
		     {								 
				 EapServerLog.errorLog.error("发送kafka消息异常,producer:" + producer + ",topic:" + topicName + ",errMsg:" + e.getMessage());
				 if (producer!=null) {
					producers.remove(producer);
					 producer.close();
				}
				 error = true;
				 throw new KafkaException(e);
		     }	
			
			//创建消费者，获取相应的消息
			MessageHandler msgHandler = new MessageHandler() {
				@Override
				public void handle(MessageAndMetadata<byte[], byte[]> data) throws Exception {										
					// finalResult is a synchronized list filled from consumer threads while the
					// calling thread sleeps and then reads it.
					finalResult.add(data);										
				}
			};  
			
			// The consumer is created on this client, the cluster the message went to.
			this.createConsumer(topicName, groupId,partitionThreadNum,msgHandler);
			// The list is checked once after this fixed wait; messages arriving later are not in
			// the result.
			Thread.sleep(3000);
			//预计停留3000毫秒。如果在这时间内，未消费有数据返回，则返回异常			
			if(finalResult.size()<=0){
				//消费者执行超时，返回错误，需要杀死当前消费者释放资源		
				this.removeConsumer(topicName, groupId);
				throw new RuntimeException("kafka未收到任何消息,已断开连接！");
			}
			// removeConsumer is called on both the empty and the non-empty path before returning.
			this.removeConsumer(topicName, groupId);
			EapServerLog.log.info("["+groupId+"]消费者接收到["+topicName+"]一共["+finalResult.size()+"]条数据");
		
		}
		return finalResult;
		
	}
	/**
	 * Reads every message the iterator has, with a 200 ms pause after each; the recursive call
	 * then finds the iterator empty.
	 */
	public List<MessageAndMetadata<byte[], byte[]>> callBack(ConsumerIterator<byte[], byte[]> iterator) {
		List<MessageAndMetadata<byte[], byte[]>> finalResult = new ArrayList<>();
		boolean flag = false;
		
		 while (iterator.nonEmpty()) {
			   MessageAndMetadata<byte[], byte[]> next = iterator.next();
			   // Each payload is also printed to standard output, decoded with the platform
			   // default charset.
			   System.out.println(new String(next.message()));
			   finalResult.add(next);
			   // An interrupt during the pause is printed and the loop goes on.
			   try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
		   
		   flag = true;
		   }
		 // flag is true only if at least one message was read. The recursive call's list is not
		 // kept, so the result holds what this call's loop read.
		 if (flag) {
				flag = false;
				callBack(iterator);
			} 
		 return finalResult;

	}


	@Override
	public void createConsumer(String topicName, String groupId, int partitionThreadNum, MessageHandler msgHandler)
			throws Exception {
	
		if(init()){		
			// Values below 1 become 1, for example 0 or -2 both start the consumer with 1.
			if (partitionThreadNum <1) {
				partitionThreadNum =1;
			}
			try
            {
				// consumerProps is the set built by the latest initClient.
				consumerFactory.createConsumer(topicName, groupId, partitionThreadNum, consumerProps, msgHandler);
            }catch (Exception e)
            {
            	 EapServerLog.errorLog.error("创建kafka主题消费者异常："+"topicName"+topicName+",groupId:"+groupId+",errMsg:"+e.getMessage());
            	 error = true;
            	 throw new KafkaException(e);
            }           
			

		}
		
	}

	
	/**
	 * Unlike createConsumer, failures are only logged and flagged, not thrown, so
	 * SendTransactionMessage goes on after a failed removal.
	 */
	public void removeConsumer(String topicName, String groupId){
		if(init()){		
            try
            {               
				consumerFactory.removeConsumer(topicName, groupId);							
            }
            catch (Exception e)
            {
            	 EapServerLog.errorLog.error("移除kafka主题消费者异常："+"topicName"+topicName+",groupId:"+groupId+",errMsg:"+e.getMessage());
            	 error = true;            	 
            }
		}       
	}

	
	public void restartAllConsumer() throws Exception {
		
	//重启kafka时使用	
		if(init()){			
			// A failure sets error and is rethrown wrapped in KafkaException.
			try
	        {
	            consumerFactory.restartAllConsumer();
	        }
	        catch (Exception e)
	        {
	        	error = true;
	        	 throw new KafkaException(e);
	        }
		}
		
	}

	
	public void removetAllConsumer() throws Exception {
		if(init()){		
			try
	        {
	            consumerFactory.removeAllConsumer();
	        }
	        catch (Exception e)
	        {
	        	error = true;
	        	 throw new KafkaException(e);
	        }
		}	
	}
	
	/**
	 * Calls init first, so on an unconnected client it may build and test a producer just before
	 * closing it.
	 */
	private void closeAllProducer() {
		if(init()){
			try
	        {
				for(KafkaProducer<byte[], byte[]> producer:producers){
					producer.close();
				}				
				// Emptying the pool lets the next initProducer create new producers.
				producers.clear();			           
	        }
	        catch (Exception e)
	        {
	        	EapServerLog.errorLog.error("移除所有kafka主题消费者异常,errMsg:"+e.getMessage());
	        	error = true;	           
	        }
		}	
	}

	/**
	 * The client is removed from KafkaClientProxy whether or not init succeeded; if it failed,
	 * consumers and producers are left as they are.
	 */
	@Override
	public void close() throws Exception{
		if(init()){
			removetAllConsumer();
			closeAllProducer();
		}		
		//关闭后，清除管理器中的当前代理
		KafkaClientProxy.getInstance().removeKafkaClient(this.name);
	}

	@Override
	public Properties getProducerProps() {
		return this.producerProps;
	}

	@Override
	public Properties getConsumerProps() {
		return this.consumerProps;
	}

	@Override
	public boolean isInited() {
		return this.inited;
	}

	@Override
	public boolean isConnected() {
		return this.connected;
	}

	@Override
	public KafkaCommandClient getCommandClient() {
		return commandClient;
	}

	public String getBrokerList() {
		return brokerList;
	}

	public String getZkList() {
		return zkList;
	}


	/**
	 * True only when setup finished, the test send succeeded and no later operation set error.
	 */
	public boolean ping() {
		return (this.inited) && (this.connected) && (!this.error);
	}

	/**
	 * Does not hold syncObj for the whole sequence and, unlike the two-argument version, also
	 * restarts all consumers. error is cleared only after both the test send and the restart
	 * succeed.
	 */
	@Override
	public void reconnect() {
		EapServerLog.log.info("start kafka reconnect...");		
		// When inited is already true, initClient keeps the existing consumer factory.
		this.initClient();	
		closeAllProducer();
		initProducer();
		try {
			// Blocking test send: connected is set only after it returns.
			this.getProducer().send(new ProducerRecord<>(CONN_TEST_TOPIC, "".getBytes())).get();
			this.connected = true;
			restartAllConsumer();
			this.error = false;
			EapServerLog.log.info("kafka当前生产者数量：" + this.producers.size());
            
        } catch (Exception e) {        	 
        	 EapServerLog.errorLog.error("kafka重连失败："+e.getMessage(),e);
             this.connected = false;
             this.error = true;
        }
	}

	/**
	 * Replaces both lists under syncObj, then rebuilds the properties and producers and tests with
	 * a blocking send; consumers are not restarted here.
	 */
	@Override
	public void reconnect(String brokerList, String zkList) {
		synchronized (this.syncObj)
        {
			EapServerLog.log.info("start kafka reconnect. brokerlist:"+brokerList+",zkList:"+zkList);	
			// The lists are stored before initClient, so a missing one makes initClient log and
			// fail, and the test send then fails on an empty pool.
			this.brokerList = brokerList;
	        this.zkList = zkList;
			this.initClient();				
			closeAllProducer();
			initProducer();
			try {
				this.getProducer().send(new ProducerRecord<>(CONN_TEST_TOPIC, "".getBytes())).get();
				this.connected = true;
				this.error = false;
	            EapServerLog.log.info("kafka当前生产者数量：" + this.producers.size());
	            
	        } catch (Exception e) {        	 
	        	 EapServerLog.errorLog.error("kafka重连失败：,brokerList:" + this.brokerList + ",zkList:" + this.zkList,e);
	             this.connected = false;
	             this.error = true;
	        }
        }
	}
	
	/**
     * 创建topic
     */
	@Override
    public void createTopic(String topicName, int partitions, int replica) throws Exception {        
        // Passes an empty Properties, so the topic gets no per-topic overrides.
        this.createTopic(topicName, partitions, replica,new Properties());

    }
	
	
	/**
	 * 创建topic
	 * @param topicName
	 * @param partitions
	 * @param replica
	 * @param properties
	 */
	@Override
	public void createTopic(String topicName, int partitions , int replica, Properties properties){
		
		  // Topic administration goes through this client's ZooKeeper list.
		   	    
	     ZkUtils zkUtils =null;

	     try {
	    
	         zkUtils = ZkUtils.apply(zkList, 3000, 3000, JaasUtils.isZkSecurityEnabled());
	        
	         if(!AdminUtils.topicExists(zkUtils, topicName)){	              
	                  // createTopic$default$6 is the Scala default for the last parameter; Java
	                  // must pass it explicitly.
	                  AdminUtils.createTopic(zkUtils, topicName, partitions, replica, properties, AdminUtils.createTopic$default$6());
	         }

	     } catch (Exception e) {	    	         
	    	  throw e;
	     }finally {
	        if(zkUtils !=null){ zkUtils.close();}
	     }	
	    
	 }


	 /**
	  * 查询是否存在topic
	  * @param topicName
	  * @return
	  */
	@Override
	 public boolean isExist(String topicName) throws Exception{
		 
		 
	    	boolean isExist = false ;	
	    	ZkUtils zkUtils = null ;
	        
	        try {
	        
	          // One fresh ZooKeeper session per query; an exception is rethrown after the finally
	          // closes the session.
	          zkUtils = ZkUtils.apply(zkList, 3000, 3000, JaasUtils.isZkSecurityEnabled());
	          isExist = AdminUtils.topicExists(zkUtils, topicName);
	                   
	        } catch (Exception e) {
	    	  throw e;
	        }finally {
		        if(zkUtils !=null){ zkUtils.close();}
		    }
	          
	         return isExist;
	      }
	  
	 

		@Override
	    public void deleteTopic(String topicName) throws UnknownTopicOrPartitionException {
			
	    	ZkUtils zkUtils = null ;

	        try {	        
	             
	        	zkUtils = ZkUtils.apply(zkList, 3000, 3000, JaasUtils.isZkSecurityEnabled());
	            // Only UnknownTopicOrPartitionException is named in the catch; any other runtime
	            // exception also passes through, and the session is closed either way.
	            AdminUtils.deleteTopic(zkUtils, topicName);	           
	            
	          
	        }catch(UnknownTopicOrPartitionException e){
	        	throw e;

	        } finally {
	        
	        	if(zkUtils !=null){ zkUtils.close();}
	        
	        }
	    }
	 
}
