/*
 * Holds a StorageClient1 together with the TrackerServer it was built on, so the caller can hand
 * that tracker connection back to the pool after the operation.
 */
package com.talromex.eap.blob.impl.fdfs;

import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.TrackerServer;

public class FdfsClient {
	private StorageClient1 client;
	private TrackerServer trackerServer;
	
	public StorageClient1 getClient() {
		return this.client;
	}
	public void setClient(StorageClient1 client) {
		this.client = client;
	}
	
	public TrackerServer getTrackerServer() {
		return this.trackerServer;
	}
	public void setTrackerServer(TrackerServer trackerServer) {
		this.trackerServer = trackerServer;
	}
}
