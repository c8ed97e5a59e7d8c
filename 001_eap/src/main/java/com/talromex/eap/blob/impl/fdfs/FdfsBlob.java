package com.talromex.eap.blob.impl.fdfs;

import com.talromex.eap.blob.impl.AbstractBlob;
import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.util.FastDFSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import org.apache.commons.io.IOUtils;
import org.csource.fastdfs.FileInfo;

/**
 * Blob backed by a file stored under a FastDFS id; the content is fetched over HTTP each time it
 * is read.
 */
public class FdfsBlob extends AbstractBlob {
    InputStream inputStream; 
    private String id;

	final static int READ_BUFFER_SIZE = 1024;
	
	public FdfsBlob(FileInfo fileInfo,String id) {
		super(id,id);
		this.id = id;
		this.setSize(fileInfo.getFileSize());
		this.setLastModifyDate(fileInfo.getCreateTimestamp());
		// Content type is the text between the first and second dot of the id, so an id with no
		// dot throws ArrayIndexOutOfBoundsException here.
		this.setContentType(id.split("\\.")[1]);
	}

	@Override
	public void write(OutputStream output) throws IOException {
		InputStream input = null;
		try {
			byte[] buffer = new byte[READ_BUFFER_SIZE];
			input = getInputStream();
			int len;
			// Copies in 1024-byte chunks until read returns -1; a read failure is logged and
			// rethrown, so the caller does not take partial output for the whole.
			while (-1 != (len = input.read(buffer, 0, buffer.length))) {
				output.write(buffer, 0, len);
			}
		} catch (IOException e) {
			ServiceLog.error(e);
			throw e;
		} finally {
			IOUtils.closeQuietly(input);
		}
		
	}

	@Override
	public InputStream getInputStream() throws IOException {
        URL fileUrl = null;
        // Builds the HTTP download URL for this id on the TRACKER_HTTP_PORT port; the URL is decoded
        // before use, so percent-escapes in the id are resolved first.
        String url = FastDFSUtil.identityToFullUrl(this.id, Integer.valueOf(AppHandle.getHandle("console").getProperty("TRACKER_HTTP_PORT", "8080")));
        try {
			fileUrl = new URL(URLDecoder.decode(url));
			URLConnection conn = fileUrl.openConnection();     
			// Connect timeout comes from CONNECT_TIMEOUT (default 5000 ms) and read timeout from
			// NETWORK_TIMEOUT (default 30000 ms).
			conn.setConnectTimeout(Integer.valueOf(AppHandle.getHandle("console").getProperty("CONNECT_TIMEOUT", "5000")));
			conn.setReadTimeout(Integer.valueOf(AppHandle.getHandle("console").getProperty("NETWORK_TIMEOUT", "30000")));
	        return conn.getInputStream();
		} catch (MalformedURLException e) {
			// A malformed URL yields null, which write then passes to read and which fails there.
			return null;
		}
	}

}
