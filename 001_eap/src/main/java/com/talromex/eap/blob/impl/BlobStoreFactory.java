/*
 * Chooses and hands out blob stores. The constructor reads settings from the "oss" and "console"
 * application handles into static fields and records the configured type under "currentBlob" in
 * storages. The getStore overloads then pick a store by the configured type, by an explicit
 * BlobType, or by inspecting an id. The fdfs store is created lazily once and shared. A localfs
 * store is rebuilt on every call from the drives with enough free space. Because the settings are
 * static, each new factory overwrites them for all callers, and getStore needs a constructor to
 * have run first.
 */
package com.talromex.eap.blob.impl;

import com.talromex.eap.blob.BlobStore;
import com.talromex.eap.blob.BlobType;
import com.talromex.eap.blob.impl.fdfs.FdfsStore;
import com.talromex.eap.blob.impl.localfs.LocalFSStore;
import com.talromex.eap.blob.impl.localfs.ZipUtil;
import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.log.ServiceLog;

import java.io.File;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * 获取文件的管理对象：或者由管理对象构建文件类
 * 
 */
public class BlobStoreFactory {
	// 当前BLOB Store
	public static final Map<String,BlobType> storages = new HashMap<String, BlobType>();
	public static FdfsStore fdfsStore = null;
	private static String drivers;
	private static String blobType;
	private static String connect_timeout;
	private static String network_timeout;
	private static String tracker_http_port;
	private static String tracker_server;
	/**
	 * 5*1024*1024 is computed as an int (5,242,880), then *1024L promotes it to long, giving
	 * 5,368,709,120 bytes without overflow.
	 */
	private static long MIN_FREE_SPACE = 5 * 1024 * 1024 * 1024L;
	
	public BlobStoreFactory(){
		drivers = AppHandle.getHandle("oss").getProperty("SHARE_DRIVER", "h");
		blobType = AppHandle.getHandle("console").getProperty("BLOB_TYPE", BlobType.localfs.getType());
		connect_timeout = AppHandle.getHandle("console").getProperty("CONNECT_TIMEOUT", "5000");
		network_timeout = AppHandle.getHandle("console").getProperty("NETWORK_TIMEOUT", "30000");
		tracker_http_port = AppHandle.getHandle("console").getProperty("TRACKER_HTTP_PORT", "8080");
		tracker_server = AppHandle.getHandle("console").getProperty("TRACKER_SERVER", "127.0.0.1:22122");
		
		ServiceLog.info("当前存储类型："+blobType);
		// Any value other than the fdfs type string, including an unrecognised one, selects
		// localfs.
		if (blobType.equals(BlobType.fdfs.getType())){
			storages.put("currentBlob", BlobType.fdfs);
		}else {
			storages.put("currentBlob", BlobType.localfs);
		}
	}

	@Deprecated
	public BlobStore getStore(String collection, String col, String filename)
			throws UnknownHostException {
		// Always throws, whatever the arguments are.
		throw new RuntimeException(collection + " 未设置对象存储的服务器类型，请检查对象存储服务器设置");
	}

	/**
	 * 获得Store实例
	 * 
	 * @return
	 */
	public BlobStore getStore() {
		if(storages.get("currentBlob").equals(BlobType.fdfs)){
			return getFdfsStore();
		}else {
			return getLocalStore();
		}

	}
	
	/**
	 * 获得Store实例
	 * 
	 * @return
	 */
	public BlobStore getStore(BlobType type) {
		// A type that is neither fdfs nor localfs falls back to the configured store.
		if(type.equals(BlobType.fdfs)){
			return getFdfsStore();
		}else if(type.equals(BlobType.localfs)){
			return getLocalStore();
		}
		return getStore();
	}
	
	/**
	 * 获得Store实例
	 * 
	 * @return
	 */
	public BlobStore getStore(String id) {
		// The id's form, checked against the configured drive list, decides the backend; anything
		// not recognised as localfs goes to fdfs.
		if(ZipUtil.isLocalfsId(id,drivers)){
			ServiceLog.debug(id+"为localfs对象存储");
			return getLocalStore();
		}else {
			ServiceLog.debug(id+"为fdfs对象存储");
			return getFdfsStore();
		}
	}

	
	
	/**
	 * Synchronized so that concurrent first calls build only one FdfsStore; a failed
	 * construction is thrown on to the caller.
	 */
	private synchronized BlobStore getFdfsStore(){
		// A failed construction leaves fdfsStore null, so the next call tries again.
		if (fdfsStore == null) {
			try {
				fdfsStore = new FdfsStore(connect_timeout, network_timeout, tracker_http_port, tracker_server);
			}catch (Exception e) {
				ServiceLog.error(e);
				throw new RuntimeException(e);
			}
  		}
		return fdfsStore;
	}
	
	private BlobStore getLocalStore(){
		// The comma-separated drive list is split so that, for example, "d,e" gives two
		// candidates.
		String[] driverNames = drivers.split(",");
		Map<Integer,String> map = new HashMap<Integer,String>();
		int count = 0;
		for(int i = 0 ;i<driverNames.length;i++){
			String driver = driverNames[i];
			// Builds a path such as "d:" on Windows, or "/d:" elsewhere, whose free space is then
			// measured.
			File file = new File(getRootPathPrefix()+driver+":");
			long freeSpace = file.getFreeSpace();
			// File.getFreeSpace returns 0 for a path that names no partition, so missing drives
			// are skipped like full ones.
			if (freeSpace<MIN_FREE_SPACE){
				ServiceLog.debug("磁盘空闲空间不足5G："+driver);
			}else{
				// Keys run consecutively from 0 over the kept drives only; for "c,d,e" with d
				// short of space, the map is {0=c, 1=e}, and it is empty if every drive falls
				// short.
				map.put(count++, driver);
			}
		}
		ServiceLog.info("磁盘映射符map："+map);
		return new LocalFSStore(map);
	}
	
	public static String getDrivers(){		
		return drivers;
	}
	
	public static String getRootPathPrefix() {
		String osName = System.getProperty("os.name");
		String osNameLower = osName.toLowerCase();
		String prefix = "";
		// An os.name containing "win" in any case gets no prefix; every other name gets "/".
		if (osNameLower.indexOf("win") >= 0) {
			prefix = "";
		} else {
			prefix = "/";
		}
		return prefix;
	}
}
