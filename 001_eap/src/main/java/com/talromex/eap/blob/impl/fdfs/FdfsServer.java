/*
 * Keeps a bounded pool of FastDFS tracker connections, each paired with the storage server the
 * tracker chose when that connection was opened. initFdfs sets the global client settings, creates
 * the shared TrackerClient and fills the pool, so it must run before any other call. Each file
 * operation borrows a tracker through getFdfs, builds a StorageClient1 on the pair and hands the
 * tracker back in a finally block. A connected flag, set by connect and ping, gates borrowing and
 * returning, and ping and reconnect let PingManagedConnections probe and rebuild the pool.
 */
package com.talromex.eap.blob.impl.fdfs;

import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.mx.PingConnection;
import com.talromex.eap.mx.PingManagedConnections;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.csource.common.MyException;
import org.csource.common.NameValuePair;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;

//** 获取连接池实例并初始化
public class FdfsServer implements PingConnection {
	/**
	 * Number of connections connect tries to open each time it refills an empty pool;
	 * maxConnectNum caps both the running count and the queue capacity.
	 */
	private int initConnectNum = 8;// 连接池初始化连接数
	private int maxConnectNum = 64;// 连接池最大连接数
	/**
	 * Counts connections added to the queue; close counts down once per queued connection it
	 * closes, and reconnect resets it to zero.
	 */
	private int currentConnectNum = 0;
	private boolean connected = false;
	// -------成员变量
	/**
	 * tracker连接创建后，储存在此集合中
	 */
	private LinkedBlockingQueue<TrackerServer> connections = new LinkedBlockingQueue<TrackerServer>(maxConnectNum);

	/**
	 * storage连接创建地，储存在此集合中
	 */
	private Map<TrackerServer, StorageServer> storageServers = Collections.synchronizedMap(new HashMap<TrackerServer, StorageServer>());

	/**
	 * Static, so the one TrackerClient created by initFdfs is shared by every instance of this
	 * class.
	 */
	private static TrackerClient tracker = null;
	
	/**
	 * Lock held by connect, close and ping so refilling, tearing down and probing the pool do not
	 * interleave.
	 */
	private Object syncObj = new Object();
	public void initFdfs(String connect_timeout,String network_timeout,
			String tracker_http_port,String tracker_server) {
		try {
			
			// Tracker addresses are loaded first; a non-numeric timeout or port string throws
			// NumberFormatException, which the catch below only logs, so the pool is not filled.
			ClientGlobal.initByTrackers(tracker_server);
			ClientGlobal.setG_connect_timeout(Integer.parseInt(connect_timeout));
			ClientGlobal.setG_network_timeout(Integer.parseInt(network_timeout));
			ClientGlobal.setG_tracker_http_port(Integer.parseInt(tracker_http_port));
			
			ServiceLog.info("network_timeout=" + ClientGlobal.g_network_timeout + "ms");
			ServiceLog.info("tracker_group="
					+ ClientGlobal.getG_tracker_group().tracker_servers[0].getHostString());

			// 初始化tracker
			tracker = new TrackerClient();
			// connect needs the tracker created on the line above; only after the first fill is
			// the pool registered with PingManagedConnections.
			connect();
			PingManagedConnections.add(this);
		} catch (Exception e) {
			ServiceLog.error("初始化fdfs配置文件出错" + e);
		}
	}
	public void connect() {
		try {
			// Refills only when the queue is empty, so a call made while idle connections remain
			// adds nothing.
			if (connections == null || connections.isEmpty()) {
				synchronized (syncObj) {
					// Up to initConnectNum (8) connections are opened per refill; with 60 already
					// counted, the guard lets only 4 more through (60, 61, 62, 63).
					for (int i = 0; i < initConnectNum; i++) {
						if(currentConnectNum<maxConnectNum && connections.size()<maxConnectNum) {
							ServiceLog.info("开始初始化tracker，当前connections："+connections.size()+";currentConnectNum:"+currentConnectNum);
							TrackerServer trackerServer = null;

							trackerServer = tracker.getConnection();
							
							StorageServer storageServer = tracker.getStoreStorage(trackerServer);
							// Both sockets are probed before pooling; a failed probe or lookup
							// throws and ends the loop, and connections queued before it stay in
							// the pool.
							ProtoCommon.activeTest(trackerServer.getSocket());
							ProtoCommon.activeTest(storageServer.getSocket());
							if (connections.offer(trackerServer)) {
								storageServers.put(trackerServer, storageServer);
								currentConnectNum++;
							} else {
								// The queue was full, so the new pair is closed instead of being
								// kept open outside the pool.
								trackerServer.close();
								storageServer.close();
							}
							connected = true;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure marks the pool disconnected, so getTrackerServer returns null until ping
			// or a later successful connect sets the flag again.
			connected = false;
			ServiceLog.error("初始化tracker失败" + e);
		}

	}

	/**
	 * 获取一个空闲状态的Tracker，如果没有，新建连接并最多等待10秒
	 */
	public TrackerServer getTrackerServer() {
		
		TrackerServer trackerServer = null;
		if(connected) {
			try {
				trackerServer = connections.poll();
				if (trackerServer == null) {
					connect();
					// Returns null when the wait times out; an interrupt is caught, logged and
					// also yields null.
					trackerServer = connections.poll(10, TimeUnit.SECONDS);
				}
			} catch (Exception e) {
				ServiceLog.error("getTrackerServer失败" + e);
			}
		}
		
		return trackerServer;
	}

	/**
	 * 归还一个TrackerServer连接
	 * 
	 * @param trackerServer
	 */
	public void returnConnect(TrackerServer trackerServer) {
		try {
			if(connected && trackerServer!=null) {
				// A full queue means the connection cannot be pooled, so it and its paired storage
				// are closed; when disconnected or given null, the call does nothing.
				if (!connections.offer(trackerServer)) {
					trackerServer.close();
					getStorageServer(trackerServer).close();
				}
			}
		} catch (Exception e) {
			ServiceLog.error("归还tracker失败" + e);
		}
	}

	/**
	 * 根据Tracker获得对应的Storage连接
	 * 
	 * @param trackerServer
	 */
	public StorageServer getStorageServer(TrackerServer trackerServer) {
		try {
			return storageServers.get(trackerServer);
		} catch (Exception e) {
			ServiceLog.error("初始化storage失败" + e);
		}
		return null;
	}
	
	/**
	 * Borrows a tracker and pairs it with the storage recorded for it when it was opened; the
	 * caller must pass the result's getTrackerServer() to returnConnect, as the four operations
	 * below do in finally.
	 */
	public FdfsClient getFdfs() {
		FdfsClient fdfsClient = new FdfsClient();
		TrackerServer trackerServer = getTrackerServer();
		StorageServer storageServer = getStorageServer(trackerServer);
		StorageClient1 client = new StorageClient1(trackerServer,storageServer);
		fdfsClient.setClient(client);
		fdfsClient.setTrackerServer(trackerServer);
		
		return fdfsClient;
	}
	
	public String upload_file(byte[] fileBytes,String type,NameValuePair[] meta_list) throws IOException, MyException {
		FdfsClient fdfsClient = getFdfs();
		try {
			// Returns the id the storage server assigns; the connection goes back to the pool
			// whether or not the upload throws.
			return fdfsClient.getClient().upload_file1(fileBytes, type, meta_list);
		} catch (Exception e) {
			throw e;
		}finally {
			returnConnect(fdfsClient.getTrackerServer());
		}
	}
	
	public byte[] download_file(String id) throws IOException, MyException {
		FdfsClient fdfsClient = getFdfs();
		try {
			return fdfsClient.getClient().download_file1(id);
		} catch (Exception e) {
			throw e;
		}finally {
			returnConnect(fdfsClient.getTrackerServer());
		}
	}
	
	public boolean delete_file(String id) throws IOException, MyException {
		FdfsClient fdfsClient = getFdfs();
		try {
			int result = fdfsClient.getClient().delete_file1(id);
			// delete_file1 reports 0 on success, so any other code gives false.
			return result==0;
		} catch (Exception e) {
			throw e;
		}finally {
			returnConnect(fdfsClient.getTrackerServer());
		}
	}
	
	public FileInfo get_file_info(String id) throws IOException, MyException {
		FdfsClient fdfsClient = getFdfs();
		try {
			 return fdfsClient.getClient().get_file_info1(id);
		} catch (Exception e) {
			throw e;
		}finally {
			returnConnect(fdfsClient.getTrackerServer());
		}
	}

	public void close()
	{
		synchronized (syncObj) {
			// Only connections sitting in the queue are closed and counted down; borrowed ones are
			// not touched here.
			storageServers.clear();
			if (connections != null)
			{
				if (!connections.isEmpty())
				{
					// 对所有的链接关闭与删除
					Iterator<TrackerServer>  iterator = connections.iterator();
					while (iterator.hasNext())
					{
						try
						{
							TrackerServer connection = iterator.next();
							iterator.remove();
							currentConnectNum--;
							connection.close();
							EapServerLog.log.info("关闭connection:"+connection);
						}
						catch (Exception e)
						{
							EapServerLog.log.error(e);
						}
					}
				}
				
			}
		}
		
	}
	@Override
	public boolean ping() {
		synchronized (syncObj) {
			try {
				// Opens a fresh tracker connection only to test reachability; it is not added to
				// the pool but closed again.
				TrackerServer trackerServer = tracker.getConnection();
				// The flag set here gates getTrackerServer and returnConnect.
				if(trackerServer==null) {
					connected = false;
				}else {connected = true;trackerServer.close();}
				
			} catch (IOException e) {
				connected = false;
				EapServerLog.log.error(e);
			}
			return connected;
		}
	}
	@Override
	public void reconnect() {
		// close empties the queue so connect passes its isEmpty check and opens a fresh set; the
		// count is reset because close only counted down queued connections.
		close();
		currentConnectNum=0;
		connect();

	}

}
