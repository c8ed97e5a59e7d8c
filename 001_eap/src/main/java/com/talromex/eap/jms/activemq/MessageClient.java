/*
 * Keeps a pool of started ActiveMQ connections to one broker URL and hands out non-transacted,
 * auto-acknowledge sessions from it in round-robin order, both to the producers built for each
 * send call and to a consumer factory. Construction takes the URL and pool size from the console
 * app properties or from arguments, and builds the pool only when the URL is non-empty. The
 * connected flag is shared state: connection exception listeners and setDisConnected clear it,
 * ping drops connections that cannot open a session, and reconnect rebuilds or tops up the pool
 * and recreates consumers. ping, reconnect, close and getSession all lock syncObj, so their pool
 * edits do not interleave.
 */
package com.talromex.eap.jms.activemq;

import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.mx.PingConnection;
import com.talromex.eap.mx.PingManagedConnections;
import com.talromex.eap.util.StringUtil;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;

public class MessageClient implements PingConnection {
    /**
     * Empty by default. The no-argument constructor keeps this value when the property is absent,
     * and an empty URL leaves the client without a factory, pool or consumer factory.
     */
    private String BROKER_URL = "";
    /**
     * Send timeout in milliseconds, set on every pooled connection in both initializeConnection
     * and fillConnection.
     */
    private int SEND_TIMEOUT = 1500;
    /**
     * Passed as the transacted argument to every createSession, so sessions acknowledge
     * automatically instead of committing.
     */
    private final Boolean NON_TRANSACTED = false;

    private ActiveMQConnectionFactory connectionFactory;
    private ConsumerFactory consumerFactory;

    /**
     * Pooled connections. getConnection picks from this list by currIndex, and ping and close
     * remove entries through its iterator.
     */
    private LinkedList<Connection> connections = new LinkedList<Connection>();
    /**
     * Target pool size: initializeConnection creates this many, fillConnection tops the pool up to
     * it, and ping reports disconnected while the pool is smaller.
     */
    private int connectionNum = 20;
    /**
     * Next pool position to use. It wraps to 0 once it reaches the pool size, so with 20
     * connections the call after index 19 takes index 0 again.
     */
    private int currIndex = 0;

    private boolean connected = false;
    /**
     * True once the client has registered itself with PingManagedConnections; reconnect registers
     * only while this is still false.
     */
    private boolean inited = false;

    /**
     * Lock guarding the pool, the index and the flags in the synchronized methods.
     */
    private Object syncObj = new Object();

    public enum Type {
        queue, topic
    }

    public MessageClient() {
        BROKER_URL = AppHandle.getHandle("console").getProperty(
                "ActiveMQServerBrokerURL", BROKER_URL);
        // Integer.parseInt throws NumberFormatException on a non-numeric property value, which
        // aborts construction.
        connectionNum = Integer.parseInt(AppHandle.getHandle(
                "console").getProperty("ActiveMQServerConnectionNum",
                "20"));
        if (!StringUtil.isNull(BROKER_URL)) {
            consumerFactory = new ConsumerFactory(this);
            init();
        }
    }

    public MessageClient(String brokerURL, int connectionNum) {
        this.BROKER_URL = brokerURL;
        this.connectionNum = connectionNum;
        if (!StringUtil.isNull(brokerURL)) {
            consumerFactory = new ConsumerFactory(this);
            init();
        }
    }

    /**
     * Builds a new factory and the full pool, attaches an exception listener to each connection,
     * and registers for ping management. Success or failure is recorded only in the inited and
     * connected flags and is never thrown to the constructor.
     */
    private void init() {
        /** initialize jms connection factory */
        EapServerLog.log.info("<<< Connecting activemq server, broker url: "
                + BROKER_URL + " >>>");
        connectionFactory = new ActiveMQConnectionFactory(BROKER_URL);
        try {
            /** 关闭连接/异常时 强制关闭 */
            connectionFactory.setCloseTimeout(0);
            // If creating any connection throws, the ones already added stay in the pool, but the
            // catch leaves both flags false, so the next send goes through reconnect.
            initializeConnection();
            if (connections != null && !connections.isEmpty()) {
                inited = true;
                for (Connection connection : connections) {
                    connection
                            .setExceptionListener(new ExceptionListener() {
                                @Override
                                public void onException(JMSException exception) {
                                    EapServerLog.log.error(
                                            "MessageClient connection occurred exception ",
                                            exception);
                                    // The listener only clears the flag. Recovery waits for the
                                    // next getSession or producer creation, which runs ping and
                                    // reconnect.
                                    connected = false;
                                }
                            });
                }
                // Registering here together with setting inited stops a later reconnect from
                // adding this client a second time.
                PingManagedConnections.add(this);
                this.connected = true;
            } else {
                inited = false;
                connected = false;
            }
        } catch (JMSException e) {
            EapServerLog.log.fatal(e);
            connected = false;
            inited = false;
        }
    }

    /**
     * Appends connectionNum new connections no matter how many the pool already holds, so callers
     * use it only on an empty pool. Each connection gets the send timeout and a transport listener
     * bound to this client, and is started before it joins the pool. A count of zero or less adds
     * nothing.
     */
    private void initializeConnection() throws JMSException {
        EapServerLog.log.info("Initializing JMS connection. expected size :"
                + connectionNum);
        for (int i = 0; i < connectionNum; i++) {
            Connection c = connectionFactory.createConnection();
            ((ActiveMQConnection) c).setSendTimeout(SEND_TIMEOUT);
            ((ActiveMQConnection) c).addTransportListener(new JmsTransportListener(
                    this));
            c.start();
            connections.add(c);
            EapServerLog.log.info("AMQ缓存连接成功.connection:" + c + ",当前连接池总数:"
                    + connections.size());
        }
        EapServerLog.log.info("AMQ初始化完成.当前连接池总数:" + connections.size());
    }

    /**
     * Returns pooled connections in round-robin order, rebuilding the whole pool first if it is
     * empty. Java monitors are reentrant, so calling this from inside getSession's lock does not
     * deadlock.
     */
    private Connection getConnection() throws JMSException {
        Connection conn;
        synchronized (syncObj) {
            if (connections == null || connections.isEmpty()) {
                initializeConnection();
            }
            if (currIndex >= connections.size()) {
                currIndex = 0;
            }
            conn = connections.get(currIndex);
            currIndex++;
            EapServerLog.log.debug("current connection:" + conn);
        }
        return conn;
    }

    /**
     * Opens a session on the next pool connection. The caller owns the session and must hand it
     * back through returnSession, which closes it.
     */
    public Session getSession(String queueOrTopicName) throws JMSException {
        Session session;
        synchronized (syncObj) {
            session = null;
            // When disconnected, ping() drops the connections that fail and reconnect() tops the
            // pool up to connectionNum, rather than adding a further batch to the old ones.
            if (!connected || connections == null || connections.isEmpty()) {
                ping();
                reconnect();
            }
            // If reconnect left the pool empty, getConnection tries a full rebuild; any failure
            // propagates to the caller.
            try {
                session = this.getConnection().createSession(NON_TRANSACTED,
                        Session.AUTO_ACKNOWLEDGE);
            } catch (Exception e) {
                throw e;
            }
        }
        return session;
    }

    /**
     * Sessions are not reused: returning one closes it, and a close failure is logged rather than
     * thrown.
     */
    public void returnSession(Session session) {
        try {
            session.close();
        } catch (JMSException e) {
            EapServerLog.errorLog.error(e);
        }
    }

    /**
     * Every send method builds a fresh decorator and producer per call. The decorator reconnects
     * when needed and throws if the client is still not connected, and the producer opens and
     * closes its own session.
     */
    public void sendMapMessage(Type msgType, String queueOrTopicName,
            Map<String, Object> content, int musterPersistence)
            throws JMSException {
        MessageProducerDecorator factory = new MessageProducerDecorator(this);
        MessageProcuder procuder = factory.decorator(msgType,
                queueOrTopicName);
        procuder.sendMapMessage(content, musterPersistence);
    }

    public void sendMapMessage(Type msgType, String queueOrTopicName,
            Map<String, Object> msgProps, Map<String, Object> content,
            int musterPersistence) throws JMSException {
        MessageProducerDecorator factory = new MessageProducerDecorator(this);
        MessageProcuder procuder = factory.decorator(msgType,
                queueOrTopicName);
        procuder.sendMapMessage(msgProps, content, musterPersistence);
    }

    public void sendObjectMessage(Type msgType, String queueOrTopicName,
            Serializable content, int musterPersistence) throws JMSException {
        MessageProducerDecorator factory = new MessageProducerDecorator(this);
        MessageProcuder procuder = factory.decorator(msgType,
                queueOrTopicName);
        procuder.sendObjectMessage(content, musterPersistence);
    }

    public void sendObjectMessage(Type msgType, String queueOrTopicName,
            Map<String, Object> msgProps, Serializable content,
            int musterPersistence) throws JMSException {
        MessageProducerDecorator factory = new MessageProducerDecorator(this);
        MessageProcuder procuder = factory.decorator(msgType,
                queueOrTopicName);
        procuder.sendObjectMessage(msgProps, content, musterPersistence);
    }

    public void sendBytesMessage(Type msgType, String queueOrTopicName,
            byte content[], int musterPersistence) throws JMSException {
        MessageProducerDecorator factory = new MessageProducerDecorator(this);
        MessageProcuder procuder = factory.decorator(msgType,
                queueOrTopicName);
        procuder.sendBytestMessage(content, musterPersistence);
    }

    public void sendBytesMessage(Type msgType, String queueOrTopicName,
            Map<String, Object> msgProps, byte content[], int musterPersistence)
            throws JMSException {
        MessageProducerDecorator factory = new MessageProducerDecorator(this);
        MessageProcuder procuder = factory.decorator(msgType,
                queueOrTopicName);
        procuder.sendBytestMessage(msgProps, content, musterPersistence);
    }

    /**
     * The queue producer applies deliveryMode only when it equals DeliveryMode.PERSISTENT or
     * NON_PERSISTENT.
     */
    public void sendTextMessage(Type msgType, String queueOrTopicName,
            String content, int deliveryMode) throws JMSException {
        MessageProducerDecorator factory = new MessageProducerDecorator(this);
        MessageProcuder procuder = factory.decorator(msgType,
                queueOrTopicName);
        procuder.sendTextMessage(content, deliveryMode);
    }

    public void sendTextMessage(Type msgType, String queueOrTopicName,
            Map<String, Object> msgProps, String content, int deliveryMode)
            throws JMSException {
        MessageProducerDecorator factory = new MessageProducerDecorator(this);
        MessageProcuder procuder = factory.decorator(msgType,
                queueOrTopicName);
        procuder.sendTextMessage(msgProps, content, deliveryMode);
    }

    /**
     * Queues get consumerNumber consumers, while topics always get one whatever number is asked
     * for. consumerFactory exists only if a broker URL was given at construction or reconnect has
     * run.
     */
    public void createConsumer(Type type, String queueOrTopic,
            int consumerNumber, String messageSelector,
            MessageHandler handler) {
        switch (type) {
            case queue:
                consumerFactory.createConsumer(new ConsumerObj(type,
                        queueOrTopic, consumerNumber, messageSelector,
                        handler), true);
                break;
            case topic:
                consumerFactory.createConsumer(new ConsumerObj(type,
                        queueOrTopic, 1, messageSelector, handler), true);
                break;
        }
    }

    public void removeConsumer(String queueOrTopicName) {
        synchronized (syncObj) {
            consumerFactory.removeConsumer(queueOrTopicName);
        }
    }

    /**
     * Clears the flag first, then closes each connection. A connection is removed from the pool
     * only when its close succeeds, so one whose close threw stays listed.
     */
    public void close() {
        synchronized (syncObj) {
            connected = false;
            if (connections != null && !connections.isEmpty()) {
                for (Iterator<Connection> iterator = connections.iterator(); iterator
                        .hasNext(); ) {
                    try {
                        Connection connection = iterator.next();
                        connection.close();
                        EapServerLog.log.info("关闭 AMQ connection:" + connection);
                        iterator.remove();
                    } catch (JMSException e) {
                        EapServerLog.log.error(e);
                    }
                }
            }
        }
    }

    /**
     * Probes each connection by opening and closing a session. A connection that throws or yields
     * no session is removed and clears the flag, while a healthy one leaves the flag as it was, so
     * ping alone never sets it true.
     */
    @Override
    public boolean ping() {
        synchronized (syncObj) {
            for (Iterator<Connection> it = connections.iterator(); it.hasNext(); ) {
                try {
                    Connection connection = it.next();
                    Session session = connection.createSession(NON_TRANSACTED,
                            Session.AUTO_ACKNOWLEDGE);
                    if (session != null) {
                        connected = connected && true;
                        this.returnSession(session);
                        EapServerLog.log.debug("AMQ处于正常连接状态,connection:" + connection);
                    } else {// 获取session失败，移除该连接
                        EapServerLog.log
                                .error("AMQ获取session失败...移除当前连接:" + connection);
                        it.remove();
                        connected = false;
                    }
                } catch (Exception e) {
                    EapServerLog.log.error("AMQ检查连接状态异常！", e);
                    connected = false;
                    it.remove();
                }
            }
            // A pool below target also counts as disconnected. With connectionNum 20 and two
            // connections removed, 18 remain, ping returns false, and reconnect then fills two
            // more.
            if (connections == null || connections.isEmpty()
                    || connections.size() < connectionNum) {
                connected = false;
            }
            return connected;
        }
    }

    @Override
    public void reconnect() {
        synchronized (syncObj) {
            try {
                EapServerLog.log.info("AMQ reconnecting...");
                connectionFactory = new ActiveMQConnectionFactory(BROKER_URL);
                connectionFactory.setCloseTimeout(0);
                if (connections == null || connections.isEmpty()) {
                    initializeConnection();
                } else {
                    if (connections.size() < connectionNum) {
                        fillConnection();
                    }
                }
                // Reached only after the pool has reached full size without an exception.
                connected = true;
                EapServerLog.log.info("AMQ重连完成，当前连接池总数:" + connections.size());
                if (!inited) {
                    PingManagedConnections.add(this);
                    inited = true;
                }
                if (consumerFactory == null) {
                    consumerFactory = new ConsumerFactory(this);
                } else {
                    consumerFactory.recreateAllConsumers();
                }
            } catch (JMSException e) {
                EapServerLog.log.error(e);
                this.close();
                connected = false;
            }
        }
    }

    /**
     * Adds one connection per call and recurses until the pool reaches connectionNum; with 18 of
     * 20 it runs twice. It always adds at least one, so callers check size < connectionNum first.
     */
    private void fillConnection() throws JMSException {
        Connection c = connectionFactory.createConnection();
        ((ActiveMQConnection) c).setSendTimeout(SEND_TIMEOUT);
        ((ActiveMQConnection) c).addTransportListener(new JmsTransportListener(
                this));
        c.start();
        connections.add(c);
        EapServerLog.log.info("补充AMQ连接池连接，当前连接池总数:" + connections.size());
        if (connections.size() < connectionNum) {
            fillConnection();
        } else {
            EapServerLog.log.info("补充AMQ连接池连接完成，当前连接池总数:" + connections.size());
        }
    }

    public boolean isConnected() {
        synchronized (syncObj) {
            return connected;
        }
    }

    /**
     * Clearing the flag makes the next send or getSession go through reconnect.
     */
    public void setDisConnected() {
        synchronized (syncObj) {
            connected = false;
        }
    }

    /**
     * Only stores the URL. Existing connections keep their broker until reconnect builds a new
     * factory.
     */
    public void setBrokerURL(String brokerURL) {
        synchronized (syncObj) {
            this.BROKER_URL = brokerURL;
        }
    }

    public int getConnectionNum() {
        return connectionNum;
    }

    /**
     * Shrinking closes the whole pool first so reconnect builds a fresh one of the new size: going
     * from 20 to 10 gives ten new connections. Growing keeps the existing connections and fills
     * the gap: going from 20 to 30 adds ten. An equal size just runs reconnect.
     */
    public void setConnectionNum(int connectionNum) {
        synchronized (syncObj) {
            if (this.connectionNum > connectionNum) {
                this.close();
            }
            this.connectionNum = connectionNum;
            this.reconnect();
        }
    }
}
