/*
 * Keeps a sequence counter that survives restarts by storing it under the key last-seq in
 * conf/blob.properties below the EAP home. getMaxSeq loads the stored value on first use, then
 * increments it and writes it back on every call, so each returned number is already saved.
 */
package com.talromex.eap.blob.impl.localfs;

import com.talromex.eap.core.app.SystemConfig;
import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.log.ServiceLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * 获取最大序列号生成工具
 */
class MaxFileSeqUtil {
	private static final String lastSeqSavingFile = SystemConfig.getEAPHome()+"/conf/blob.properties";
	private static Properties properties = new Properties();
	private static long MIN_FREE_SPACE = 5*1024; // 5 KB
	static {
		final File file = new File(lastSeqSavingFile);
		if(!file.exists()){
			try {
				EapServerLog.log.info("读取文件："+lastSeqSavingFile);
				FileUtils.forceMkdir(file.getParentFile());
				file.createNewFile();
				saveLastSeq();
			} catch (IOException e) {
				ServiceLog.error("最大文件序号配置文件初始化失败"+e.getMessage(), e);
			}
		}
	}
	
	private static long lastSeq = 0;
	
	/**
	 * 保证生成唯一seq
	 */
	static synchronized long getMaxSeq(){
		// Zero means nothing has been read yet. A stored 41 is loaded, incremented and saved, and
		// 42 is returned. synchronized keeps concurrent callers in one JVM from getting the same
		// number.
		if(lastSeq==0){
			lastSeq = readLastSeq();
		}
		lastSeq++;
		saveLastSeq();
		return lastSeq;
	}
	

	/**
	 * 保存文件的序列号
	 */
	private static void saveLastSeq(){
		FileOutputStream fos = null;
		try {
		    File file = new File(lastSeqSavingFile);
		    long freeSpace = file.getFreeSpace();
		    // Below the threshold the new value cannot be saved, so no number is issued: after a
		    // restart the same numbers would be issued again.
		    if (freeSpace < MIN_FREE_SPACE) {
		        ServiceLog.error("磁盘空闲空间不足5kb");
		        throw new IOException("磁盘空闲空间不足5kb");
		    }
			fos = new FileOutputStream(lastSeqSavingFile);
			properties.setProperty("last-seq", String.valueOf(lastSeq));
			properties.store(fos, "");
		} catch (Exception e) {
			ServiceLog.error(e);
			throw new RuntimeException(e);
		}finally{
			if(fos!=null){
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
	/**
	 * 获取文件的序列号
	 */
	private static long readLastSeq(){
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(lastSeqSavingFile);
			properties.load(fis);
			// A file lacking last-seq makes parseLong fail, and the error surfaces as a
			// RuntimeException.
			return Long.parseLong((String)properties.get("last-seq"));
		} catch (Exception e) {
			ServiceLog.error(e);
			throw new RuntimeException(e);
		}finally{
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
