/*
 * Wraps a native ZooKeeper handle for reading and writing string node values, with one
 * DefaultClientWatcher kept across reconnects so registered filters survive. The constructor
 * connects and registers the client with PingManagedConnections, which can call ping and
 * reconnect. reconnect closes the handle, and connect builds a new one and re-arms watches for
 * every filter path, because ZooKeeper watches fire only once. connect, isAlive, close and
 * reconnect all synchronize on sysObj.
 */
package com.talromex.eap.zookeeper;

import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.mx.PingConnection;
import com.talromex.eap.mx.PingManagedConnections;
import com.talromex.eap.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * zookeeper客户端
 */
public class ZkClient implements PingConnection {

    /**
     * 客户端与服务端连接超时时间
     */
    private static final int SESSION_TIMEOUT = 5000;

    /**
     * 默认编码格式
     */
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * zkclient的原生实现
     */
    private ZooKeeper zkClient;

    /**
     * 默认watcher,已事件路径来区分不同的事件实现
     */
    private Watcher defaultWatcher;

    /**
     * 是否已连接
     */
    private boolean connected = false;
    
    // zk的ip及端口号
    private String serverIp;
    /**
     * Lock for connection state. reconnect holds it while calling close and connect, which lock it
     * again; Java monitors are reentrant, so this does not deadlock.
     */
    private Object sysObj=new Object();

    /**
     * Takes the address list from the console handle's ZK_LIST property, defaulting to an empty
     * string, which the other constructor treats as not configured.
     */
    public ZkClient() {
        // 从控制平台获取zookeeper的信息
    	this(AppHandle.getHandle("console").getProperty("ZK_LIST",""));
    }

	public ZkClient(String zkUrl) {
		serverIp = zkUrl;
        // With no address, it logs and returns without connecting or registering for pings.
        if (serverIp.equals("")) {
            EapServerLog.log.info("未配置zookeeper信息");
            return;
        }
        try {
            // Registration for pings runs only if connect returns normally; any failure is logged
            // and swallowed, not thrown.
            connect(serverIp);
            PingManagedConnections.add(this);
        } catch (Exception e) {
            EapServerLog.errorLog.error("初始化zookeeper客户端异常", e);
        }
	}
    /**
     * 连接zookeeper服务端
     * 
     * @param serverIp
     * @throws IOException
     * @throws KeeperException
     * @throws InterruptedException
     */
    public void connect(String serverIp) throws IOException, KeeperException, InterruptedException {
    	synchronized (sysObj) {
    		// The watcher is created only once and reused by later reconnects, so filters added
    		// earlier stay attached to the new handle.
    		if (defaultWatcher == null) {
                defaultWatcher = new DefaultClientWatcher();
            }
    		// The ZooKeeper constructor returns before the session is established; the session
    		// connects asynchronously.
    		zkClient = new ZooKeeper(serverIp, SESSION_TIMEOUT, defaultWatcher);
    		// 一次监听之后，监听将会消失，所以在调用回调方法时，应该统一重新注册监听
    		resetZKWatch();
    		// Waits a fixed 500 ms and then sets the flag without checking the session; isAlive
    		// checks the handle state separately.
    		Thread.sleep(500);
    		connected = true;
		}
		
    }

    /**
     * 重置zookeeper事件监听
     * 过滤器监听的路径不为空,则需要监听
     * 
     * @throws KeeperException
     * @throws InterruptedException
     */
    private void resetZKWatch() throws KeeperException, InterruptedException {
        // 一次监听之后，监听将会消失，所以在调用回调方法时，应该统一重新注册监听
        DefaultClientWatcher watcher = (DefaultClientWatcher) defaultWatcher;
        // Sets both a node watch (exists) and a child-list watch (getChildren) on each path.
        // getChildren throws NoNodeException for a missing path, which stops the loop and
        // propagates out of connect.
        for (Map.Entry<String, WatcherFilter> filter : watcher.filters.entrySet()) {
            zkClient.exists(filter.getKey(), true);
            zkClient.getChildren(filter.getKey(), true);
        }
    }

    /**
     * 增加zookeeper事件监听过滤器
     * 
     * @param path
     *            监听的zookeeper路径
     * @param filter
     *            监听回调
     * @throws KeeperException
     * @throws InterruptedException
     */
    public void addWatcherFilter(String path, WatcherFilter filter) throws KeeperException, InterruptedException, IOException {
    	 // The filter is stored before the watches are set, so an event that fires right away
    	 // finds it. Adding the same path again replaces the earlier filter.
    	 DefaultClientWatcher watcher = (DefaultClientWatcher) defaultWatcher;
         watcher.addFilter(path, filter);
        zkClient.exists(path, true);
        zkClient.getChildren(path, true);
    }

    /**
     * 判断zookeeper监听过滤器对应的路径是否存在
     * 
     * @param path
     * @return
     */
    public boolean existsWatcherFilter(String path) {
    	 // Looks only at the local filter map; the server is not queried.
    	 DefaultClientWatcher watcher = (DefaultClientWatcher) defaultWatcher;
        return watcher.exists(path);
    }

    /**
     * 判断zookeeper路径是否存在
     * 
     * @param path
     * @return
     * @throws KeeperException
     * @throws InterruptedException
     */
    public boolean exists(String path) throws KeeperException, InterruptedException, IOException {
        // Passes watch=false, so no watch is left on the path.
        if (zkClient.exists(path, false) != null) {
            return true;
        }
        return false;
    }

    /**
     * 判断zookeeper路径是否存在,并监听对应路径的事件变更 与zookeeper的exists路径区别:该方法存在监听
     * 
     * @param path
     * @param watch
     *            是否监听path的中事件的变更
     * @return
     * @throws KeeperException
     * @throws InterruptedException
     */
    public boolean exists(String path, boolean watch) throws KeeperException, InterruptedException, IOException {
        // When watch is true, the one-time watch is delivered to the shared default watcher.
        if (zkClient.exists(path, watch) != null) {
            return true;
        }
        return false;
    }

    /**
     * 创建指定路径的持久节点,已存在则更新其值
     * 
     * @param path
     *            要创建的路径 必须以/开始,并且不是根路径/
     * @param value
     * @throws KeeperException
     * @throws InterruptedException
     */
    public void createPersistent(String path, String value)
            throws KeeperException, InterruptedException, IOException {
        // Create-or-update: setData passes the version read here, so a change in between fails
        // with BadVersion. A concurrent create makes create fail with NodeExists.
        Stat stat = zkClient.exists(path, false);
        if (stat == null) {
            zkClient.create(path, value.getBytes(DEFAULT_CHARSET),
                    ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } else {
            zkClient.setData(path, value.getBytes(DEFAULT_CHARSET), stat.getVersion());
        }
    }

    /**
     * 递归创建父级目录 与createPersistent的区别: 递归创建父级目录
     * 
     * @param path
     * @param value
     * @throws KeeperException
     * @throws InterruptedException
     */
    public void forceCreatePersistent(String path, String value)
            throws KeeperException, InterruptedException, IOException {
        // Walks up until it finds an existing ancestor. For /a/b/c where only /a exists: it pushes
        // /a/b/c and /a/b, then pops them, creating /a/b and then /a/b/c with empty values.
        Stack<String> unExistPath = new Stack<String>();
        int lastIndex = path.lastIndexOf("/");
        // A path directly under root, such as /a, has no parent to create.
        if (lastIndex == 0) {
            createPersistent(path, value);
            return;
        }
        unExistPath.push(path);
        String newPath = path.substring(0, lastIndex);
        while (zkClient.exists(newPath, false) == null) {
            lastIndex = newPath.lastIndexOf("/");
            unExistPath.push(newPath);
            // A top-level segment such as /x has been pushed, and nothing above it remains to
            // check.
            if (lastIndex == 0) {
                break;
            }
            newPath = newPath.substring(0, lastIndex);
        }
        while (!unExistPath.isEmpty()) {
            path = StringUtil.toString(unExistPath.pop());
            createPersistent(path, "");
        }
        // The last popped entry is the original path, so this replaces its empty value with the
        // real one.
        createPersistent(path, value);
    }

    /**
     * 创建节点类型为EPHEMERAL(临时节点)
     * 
     * @param path
     * @param value
     * @throws KeeperException
     * @throws InterruptedException
     */
    public void createEphemeral(String path, String value)
            throws KeeperException, InterruptedException, IOException {
        // The node disappears when this session ends; if the node already exists, create fails
        // with NodeExists.
        zkClient.create(path, value.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.EPHEMERAL);
    }

    /**
     * 获取指定路径下的值
     * 
     * @param path
     * @return
     * @throws KeeperException
     * @throws InterruptedException
     */
    public String get(String path) throws KeeperException, InterruptedException, IOException {
        // Reads with no watch and no Stat, and decodes the bytes as UTF-8.
        return new String(zkClient.getData(path, null, null), DEFAULT_CHARSET);
    }

    /**
     * 获取指定路径下的所以子节点
     * 
     * @param path
     * @return
     * @throws KeeperException
     * @throws InterruptedException
     */
    public List<String> getChildren(String path) throws KeeperException, InterruptedException, IOException {
        // Returns child names relative to path, not full paths, and sets no watch.
        return zkClient.getChildren(path, false);
    }

    /**
     * 修改指定路径下的值
     * 
     * @param path
     * @param value
     * @throws KeeperException
     * @throws InterruptedException
     */
    public void set(String path, String value) throws KeeperException, InterruptedException, IOException {
        // Also creates the node when it is missing; unlike forceCreatePersistent, it requires the
        // parents to exist.
        createPersistent(path, value);
    }

    /**
     * 获取zookeeper连接状态
     * 
     * @return
     */
    public boolean isAlive() {
    	synchronized (sysObj) {
    		// Both the local flag and the native handle's state must report connected and alive.
    		return connected && zkClient.getState().isConnected() && zkClient.getState().isAlive();
		}
    }

    /**
     * 删除指定路径下的节点,最后一个版本号
     * 
     * @param path
     * @throws InterruptedException
     * @throws KeeperException
     * @throws IOException
     */
    public void deleteLastVersion(String path) throws InterruptedException, KeeperException, IOException {
        Stat stat = zkClient.exists(path, false);
        if (stat != null) {
            // Deletes only the version just read; a change in between makes the delete fail with
            // BadVersion.
            zkClient.delete(path, stat.getVersion());
        }
    }

    public void deleteAllVersion(String path) throws InterruptedException, KeeperException, IOException {
        Stat stat = zkClient.exists(path, false);
        if (stat != null) {
            // Version -1 matches any version. A node with children still fails with NotEmpty.
            zkClient.delete(path, -1);
        }
    }

    /**
     * 关闭与服务端的链接
     * 
     * @throws InterruptedException
     */
    public void close() throws InterruptedException {
    	synchronized (sysObj) {
			// The flag is cleared first, so isAlive reports false at once.
			connected = false;
    		if (zkClient != null) {
			 zkClient.close();
		    }
		}
    }

    @Override
    public void reconnect() {
    	// If connect fails after close, the error is only logged, and the client stays closed with
    	// connected left false.
    	synchronized (sysObj) {
    		try {
    			close();
                connect(serverIp);
    		} catch (Exception e) {
    			EapServerLog.errorLog.error("zookeeper 客户端重连失败", e);
    		}
		}
    }

    /**
     * The PingConnection check used by PingManagedConnections; it reports isAlive.
     */
    @Override
    public boolean ping() {
        return isAlive();
    }
    

}
