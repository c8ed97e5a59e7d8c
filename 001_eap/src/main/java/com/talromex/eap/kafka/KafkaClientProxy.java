/*
 * Keeps named KafkaClient instances in one process-wide singleton and forwards the
 * IKafkaClientProxy operations to the client registered as "default", which the private
 * constructor builds from the console configuration. More clients are added with initKafkaClient
 * and looked up with getKafkaClient, and KafkaClient.close removes its own entry by name. The
 * topic create, exist and delete calls skip the client's methods: they read the default client's
 * ZooKeeper list and open their own short-lived ZkUtils session.
 */
package com.talromex.eap.kafka;

import com.talromex.eap.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.admin.AdminUtils;
import kafka.message.MessageAndMetadata;
import kafka.utils.ZkUtils;

import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.security.JaasUtils;

public class KafkaClientProxy implements IKafkaClientProxy {
	/**
	 * Key of the client created at startup; every forwarding method looks it up.
	 */
	private  final  String KAFKA_DEFAULT_CLIENT="default";
	/**
	 * Synchronized, because clients are registered and removed while other threads read the map.
	 */
	private  Map<String, KafkaClient> clientMap = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Eager singleton: the default KafkaClient is built when this class initialises, and that
	 * constructor reads the console app handle.
	 */
	private static final KafkaClientProxy instance = new KafkaClientProxy();
	
	private KafkaClientProxy(){		
		clientMap.put(KAFKA_DEFAULT_CLIENT, new KafkaClient(KAFKA_DEFAULT_CLIENT));
	}
	public static KafkaClientProxy getInstance() {
		return instance;		
	}	
	
	/**
	 * Throws KafkaException for an unknown name instead of returning null.
	 */
	public IKafkaClientProxy getKafkaClient(String clientName) throws KafkaException {		
		KafkaClient kc=clientMap.get(clientName);
		if(kc !=null){
			return kc;
		}
		throw new KafkaException("["+clientName+"]kafka客户端未注册");
	}
	
	/**
	 * Returns false and changes nothing if StringUtil.isNull holds for any argument. A name
	 * already present is replaced by the new, not yet initialised client, and the old client is
	 * not closed here.
	 */
	public boolean initKafkaClient(String brokerList,String zkList,String clientName) {
		
		if(!(StringUtil.isNull(brokerList))&&(!(StringUtil.isNull(zkList)))&&(!(StringUtil.isNull(clientName)))){
			KafkaClient kClient = new KafkaClient(brokerList,zkList,clientName);			
			clientMap.put(clientName,kClient);
			return true;
		}
		return false;		
	}
	
	/**
	 * Package-private; KafkaClient.close calls it with its own name.
	 */
	void removeKafkaClient(String clientName){
		clientMap.remove(clientName);
	}	
	
	
	/**
	 * Each forwarding method needs the "default" entry to be present; KafkaClient.close on the
	 * default client removes that entry.
	 */
	public void sendMessage(String topicName, byte[] key, byte[] message) throws Exception {
		clientMap.get(KAFKA_DEFAULT_CLIENT).sendMessage(topicName, key, message);
		
	}
	
	public List<MessageAndMetadata<byte[], byte[]>> SendTransactionMessage(String topicName, byte[] key,
			byte[] message, String groupId,int partitionThreadNum) throws Exception {		
		return clientMap.get(KAFKA_DEFAULT_CLIENT).SendTransactionMessage(topicName, key, message, groupId,partitionThreadNum);
	}

	public void createConsumer(String topicName, String groupId, int partitionThreadNum,
			MessageHandler msgHandler) throws Exception {
		 clientMap.get(KAFKA_DEFAULT_CLIENT).createConsumer(topicName, groupId, partitionThreadNum, msgHandler);
	}

	public void removeConsumer(String topicName, String groupId){
		clientMap.get(KAFKA_DEFAULT_CLIENT).removeConsumer(topicName, groupId);
	}

	public void restartAllConsumer() throws Exception {
		clientMap.get(KAFKA_DEFAULT_CLIENT).restartAllConsumer();
	}

	public void removetAllConsumer() throws Exception {
		clientMap.get(KAFKA_DEFAULT_CLIENT).removetAllConsumer();
	}

	public void close() throws Exception {
		clientMap.get(KAFKA_DEFAULT_CLIENT).close();
	}

	public Properties getProducerProps() {
		
		return clientMap.get(KAFKA_DEFAULT_CLIENT).getProducerProps();
	}

	public Properties getConsumerProps() {
		return clientMap.get(KAFKA_DEFAULT_CLIENT).getConsumerProps();
	}

	public boolean isInited() {
		
		return clientMap.get(KAFKA_DEFAULT_CLIENT).isInited();
	}
	
	/**
	 * Returns false for an unregistered name instead of throwing, unlike getKafkaClient.
	 */
	public boolean isInited(String clientName) {
		KafkaClient kClient=clientMap.get(clientName);
		if(kClient ==null){
			return false;
		}
		return kClient.isInited();
	}

	public boolean isConnected() {
		
		return clientMap.get(KAFKA_DEFAULT_CLIENT).isConnected();
	}

	public boolean isConnected(String clientName) {
		KafkaClient kClient=clientMap.get(clientName);
		if(kClient ==null){
			return false;
		}
		return kClient.isConnected();
	}

	public KafkaCommandClient getCommandClient() {
		
		return clientMap.get(KAFKA_DEFAULT_CLIENT).getCommandClient();
	}

	public String getBrokerList() {
		
		return clientMap.get(KAFKA_DEFAULT_CLIENT).getBrokerList();
	}

	public String getZkList() {
		
		return clientMap.get(KAFKA_DEFAULT_CLIENT).getZkList();
	}

	/**
	 * Changes the default client's lists in place; the no-argument reconnect is not forwarded.
	 */
	public void reconnect(String brokerList, String zkList) {
		clientMap.get(KAFKA_DEFAULT_CLIENT).reconnect(brokerList, zkList);
		
	}
	
	
	/**
     * 创建topic
     */
	@Override
    public void createTopic(String topicName, int partitions, int replica) throws Exception {        
        // An empty Properties: the topic is created with no per-topic overrides.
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
		
		  // Administration always uses the default client's ZooKeeper list, whichever clients are
		  // registered.
		  String zkList =clientMap.get(KAFKA_DEFAULT_CLIENT).getZkList();
		   	    
	     ZkUtils zkUtils =null;

	     try {
	    
	         zkUtils = ZkUtils.apply(zkList, 3000, 3000, JaasUtils.isZkSecurityEnabled());
	        
	         if(!AdminUtils.topicExists(zkUtils, topicName)){	              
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
		 
		 // Same default-client ZooKeeper list as createTopic, with a session opened and closed for
		 // this single check.
		 String zkList =clientMap.get(KAFKA_DEFAULT_CLIENT).getZkList();
		 
	    	boolean isExist = false ;	
	    	ZkUtils zkUtils = null ;
	        
	        try {
	        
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
			
			// Deletion also goes through the default client's ZooKeeper list; the session is
			// closed in finally even when the exception is rethrown.
			String zkList =clientMap.get(KAFKA_DEFAULT_CLIENT).getZkList();
	    	ZkUtils zkUtils = null ;

	        try {	        
	             
	        	zkUtils = ZkUtils.apply(zkList, 3000, 3000, JaasUtils.isZkSecurityEnabled());
	            AdminUtils.deleteTopic(zkUtils, topicName);	           
	            
	          
	        }catch(UnknownTopicOrPartitionException e){
	        	throw e;

	        } finally {
	        
	        	if(zkUtils !=null){ zkUtils.close();}
	        
	        }
	    }
	
	
}
