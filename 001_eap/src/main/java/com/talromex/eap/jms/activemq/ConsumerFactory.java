/*
 * Keeps the consumer registrations of one MessageClient, together with the JMS sessions opened for
 * each queue or topic name, so they can be closed on removal and rebuilt after a reconnect.
 * createConsumer opens sizeOfConsumer sessions for a registration, gives each its own
 * MessageConsumer feeding the registration's handler, and records the sessions under the name.
 * recreateAllConsumers closes each registration's recorded sessions and builds them again, but
 * does nothing while the client reports that it is disconnected.
 */
package com.talromex.eap.jms.activemq;

import com.talromex.eap.log.EapServerLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

public class ConsumerFactory {
	
	/**
	 * Holds every registered consumer until it is removed, so they can be rebuilt after
	 * reconnecting.
	 */
	private final List<ConsumerObj> consumers = new ArrayList<ConsumerObj>();
	
	/**
	 * Maps a queue or topic name to the sessions createConsumer opened for it. A later
	 * registration under the same name replaces the list.
	 */
	private final Map<String, List<Session>> consumersOfQueueOrTopic = new HashMap<String, List<Session>>();
	
	private MessageClient client;
	
	ConsumerFactory(MessageClient client){
		this.client = client;
	}

	void recreateAllConsumers() {
		if(!consumers.isEmpty()){
			EapServerLog.log.info("To recreate all PICO Consumers, this.client isConnected:" + client.isConnected());
		}
		
		// While the client is disconnected nothing is rebuilt, but the registrations stay in
		// consumers, so a later call can still rebuild them.
		if (!client.isConnected())
			return;
		
		for (ConsumerObj consumer : consumers) {
			// The old sessions are closed before new ones are created, so a consumer whose
			// connection survived is not left running beside its replacement.
			List<Session> oldSessions = consumersOfQueueOrTopic.remove(consumer.name);
			for (int i = 0; oldSessions != null && i < oldSessions.size(); i++) {
				try {
					oldSessions.get(i).close();
				} catch (JMSException e) {
				}
			}
			// isNew is false here so the consumer is not appended to consumers again while that
			// list is being iterated.
			createConsumer(consumer, false);
		}
	}

	/**
	 * Any failure, a null selector included, is logged and swallowed; in that case neither
	 * collection records this consumer.
	 */
	void createConsumer(ConsumerObj consumer, boolean isNew) {
		try {
			List<Session> sessionUsedbyQueueOrTopic = new ArrayList<Session>();
			
			// Opens one session and one consumer per count, so sizeOfConsumer 3 gives three
			// sessions delivering to the same handler, while 0 records an empty list.
			for( int i=0; i< consumer.sizeOfConsumer; i++ ){
				Session session = client.getSession(consumer.name);
				sessionUsedbyQueueOrTopic.add(session);
				Destination destination = null;
				switch (consumer.type) {
				case queue:
					destination = session.createQueue(consumer.name);
					break;
				case topic:
					destination = session.createTopic(consumer.name);
					break;
				default:
					break;
				}

				MessageConsumer messageConsumer;
				if (consumer.selector.equals("")){
					messageConsumer = session.createConsumer(destination);
				}else{
					messageConsumer = session.createConsumer(destination, consumer.selector);
				}
				messageConsumer.setMessageListener(consumer.handler);
			}
			//记录该队列或主题使用的session
			consumersOfQueueOrTopic.put(consumer.name, sessionUsedbyQueueOrTopic);
			// Only a first registration is added to consumers, so rebuilding one does not list it
			// twice.
			if(isNew){
				consumers.add(consumer);
				EapServerLog.log.info("create new Consumer on " + consumer.name);
			}else{
				EapServerLog.log.info("recreate Consumer on " + consumer.name);
			}
		} catch (Exception e) {
			EapServerLog.log.error(e);
		}
	}
	
	void removeConsumer(String queueOrTopicName){
		// The registration is removed first, so it is not rebuilt later even when no sessions are
		// recorded under the name.
		consumers.removeIf(consumer -> consumer.name.equals(queueOrTopicName));
		if(!consumersOfQueueOrTopic.containsKey(queueOrTopicName)) {
			return;
		}
		EapServerLog.log.info("closed session used by Consumer of Queue: "+queueOrTopicName);
		List<Session> sessionUsedByQueue = consumersOfQueueOrTopic.get(queueOrTopicName);
		for(Session session : sessionUsedByQueue ){
			try {
				// Close failures are ignored so that the remaining sessions still get closed.
				session.close();
			} catch (JMSException e) {
			}
		}
	
		consumersOfQueueOrTopic.remove(queueOrTopicName);
	}
	
	/**
	 * Returns true when no name has sessions recorded. This can be so while consumers still holds
	 * registrations that a failed rebuild left without sessions.
	 */
	boolean emptyQueueOrTopic(){
		return consumersOfQueueOrTopic.isEmpty();
	}
}
