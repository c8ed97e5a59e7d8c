/*
 * Stores and fetches blobs in FastDFS through a FastdfsClientEx built once in the constructor from
 * timeout strings and tracker addresses. Uploads return the file id the client assigns, and the
 * shorter put overloads fill in a type, a generated id or a bizType of -1 before delegating to
 * longer ones. Lookups, removals and downloads log failures and answer false or null rather than
 * throwing. findById decodes its id into size, time, server and file id and wraps them in an
 * FdfsBlob, which streams the file over HTTP.
 */
package com.talromex.eap.blob.impl.fdfs;

import com.talromex.eap.blob.Blob;
import com.talromex.eap.blob.impl.AbstractBlobStore;
import com.talromex.eap.blob.impl.localfs.FileUtil;
import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.util.FastDFSUtil;
import com.talromex.eap.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.csource.client.FastdfsClientEx;
import org.csource.client.FastdfsClientFactory;
import org.csource.fastdfs.FileInfo;

/**
 * fastdfs存储封装类
 *
 */
public class FdfsStore extends AbstractBlobStore {

	private FastdfsClientEx fastdfsClient = null;

	
	public FdfsStore(String connect_timeout,String network_timeout,
			String tracker_http_port,String tracker_server) throws Exception {
		// A non-numeric timeout string throws NumberFormatException out of the constructor, so no
		// store is created.
		fastdfsClient = FastdfsClientFactory.getFastdfsClient(Integer.parseInt(connect_timeout), 
				Integer.parseInt(network_timeout), 
				tracker_server);
	}

	@Override
	public boolean exists(String id) {
		boolean result = false;
		try {
			// A file counts as present only when getFileInfo returns non-null; any exception is
			// logged and reported as absent.
			if (fastdfsClient.getFileInfo(id) != null) {
				result = true;
			}
		} catch (Exception e) {
			ServiceLog.error("FdfsStore[exists]error:" + e);
		}

		return result;
	}

	@Override
	public Blob findById(String id) {
		try {
			// The id encodes size, creation time, server and the real file id; an undecodable id or
			// one whose file is not stored yields null.
			Map map = FastDFSUtil.decode(id);
			if(map==null || !exists((String)map.get("id"))) {
				return null;
			}
			 // The decoded time is narrowed from long to int, the crc is set to 0 and the source
			 // address is the decoded server.
			 FileInfo fileInfo = new FileInfo((Long)map.get("size"), (int)((Long)map.get("time")).longValue()
					 , 0, (String)map.get("server") );
			 if(fileInfo==null) {
				 return null;
			 }
			// FdfsBlob takes its content type from the text after the first dot of this id, so the
			// id must carry an extension.
			return new FdfsBlob(fileInfo,(String)map.get("id"));

		} catch (Exception e) {
			ServiceLog.error("FdfsStore[findById]error:" + e);
		}
		return null;
	}

	@Override
	public String put(File file) throws Exception {
		String type = this.getContentType(file);
		// The id is generated from the content type detected for the file.
		String id = getNextId(type);
		return put(file, id);
	}

	@Override
	public String put(File file, String id) throws Exception {
		String type = this.getContentType(file);

		// An empty id is replaced by a generated one before delegating.
		if (StringUtil.isNull(id)) {
			id = getNextId(type);
		}

		return put(file, type, id);
	}

	@Override
	public String put(File file, String type, String id) throws Exception {
		ServiceLog.debug("FdfsStore[put]upload file,id:" + file.getPath());
		// Returns the file id FastDFS assigns to the upload.
		String fileId = fastdfsClient.uploadFile(file);
		ServiceLog.debug("FdfsStore[put]upload file success,fileId:" + fileId);

		return fileId;
	}

	@Override
	public String put(InputStream input, String type) throws Exception {
		// An empty id makes the longer overload generate one.
		return put(input, type, "");
	}

	@Override
	public String put(InputStream input, String type, String id) throws Exception {
		// bizType -1 makes the four-argument stream overload choose the upload without a biz type.
		return put(input,type,id,-1);
	}

	private boolean isBigObjectStream(InputStream input,String type) {
		long bigObjectSize = 10*1024*1024;
		if( !type.toUpperCase().equals("BMP") && !type.toUpperCase().equals("JPG") && !type.toUpperCase().equals("JPEG") && !type.toUpperCase().equals("PNG") && !type.toUpperCase().equals("GIF") && !type.toUpperCase().equals("TXT")   ) {
			return false;
		}
		return false;
	}

	@Override
	public String put(InputStream input, long size, String type, String id)
			throws Exception {
		ServiceLog.debug("FdfsStore[put]begin upload file to fdfs,file:" + size + ",id:" + id);
		return fastdfsClient.uploadFile(input, size, type );
	}

	@Override
	public String put(byte[] inputByte, String type, String id)
			throws Exception {

		ServiceLog.debug("FdfsStore[put]upload file,id:" + id + ",type:" + type+ ",size:"+inputByte.length);
		// Uploads with no metadata and returns the id the client assigns.
		String fileId = fastdfsClient.uploadFile(inputByte, type, null);
		ServiceLog.info("FdfsStore[put]upload file success,fileId:" + fileId + ",type:"+ type);
		return fileId;
	}
	@Override
	public String put(byte[] inputByte, String type, String id,int bizType)
			throws Exception {
		return fastdfsClient.uploadFile(inputByte, type, bizType,null);
	}
	@Override
	public boolean remove(String id) {
		try {
			// Returns the client's answer; an exception is logged and reported as false.
			return fastdfsClient.deleteFile(id);
		} catch (Exception e) {
			ServiceLog.error("FdfsStore[remove]remove file fail,error:" + e);
		}
		return false;
	}

	@Override
	public byte[] download(String id) {
		try {
			// Success is logged only for a non-null result; a failure is logged and null is
			// returned.
			byte[] fileBytes = fastdfsClient.downloadFile(id);
			if(fileBytes!=null) {
				ServiceLog.info("FdfsStore[download]download file success,fileId:" + id+ ",size:" + fileBytes.length);
			}
			return fileBytes ;
		} catch (Exception e) {
			ServiceLog.error("FdfsStore[download]download file fail,error:" + e);
		}
		return null;
	}
	@Override
	public String getNextId(String type) {
		// Yields 32 hex digits, a dot and the type; type "png" gives a 36-character name ending in
		// ".png".
		return UUID.randomUUID().toString().replace("-", "") + "." + type;
	}

	@Override
	public String getNextId(String type, long seq) {
		// seq is ignored, so this gives the same form of id as getNextId(type).
		return getNextId(type);
	}
	@Override
	public File getFile(String id) {
		byte[] fileBytes = download(id);
		InputStream inputStream = null;
		File file = null;
		try {
			if(fileBytes!=null) {
				inputStream = new ByteArrayInputStream(fileBytes);
				// Slashes in the id become underscores in the temp file name, so "a/b.jpg" becomes
				// "a_b.jpg"; null is returned when the download fails or writing throws
				// IOException.
				file = FileUtil.createTempFile(inputStream, id.replaceAll("/", "_"));
			}else {
				ServiceLog.error("FdfsStore fileBytes is null!");
			}
		} catch (IOException e) {
			ServiceLog.error("FdfsStore get file error," + e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return file;
	}

	@Override
	public File getFile(String id, String type) {
		// type is ignored; the stored id alone selects the file.
		return getFile(id);
	}

	@Override
	public String put(File file, String type, String id,
			int bizType) throws Exception {
		ServiceLog.debug("FdfsStore[put]upload file,id:" + file.getPath());
		String fileId = fastdfsClient.uploadFile(file, bizType);
		ServiceLog.debug("FdfsStore[put]upload file success,fileId:" + fileId);

		return fileId;
	}

	@Override
	public String put(InputStream input, long size, String type, String id,
			int bizType) throws Exception {
		ServiceLog.debug("FdfsStore[put]begin upload file to fdfs,file:" + size + ",id:" + id+",bizType:"+bizType);
		return fastdfsClient.uploadFile(input, size, type, bizType);
	}

	@Override
	public String put(InputStream input, String type, String id, int bizType)
			throws Exception {
		String fileId = "";
		// A missing id is generated here; the upload below still returns the id the client
		// assigns.
		if (StringUtil.isNull(id)) {
			id = getNextId(type);
		}

		if (!isBigObjectStream(input, type)) {
			// A bizType of zero or more selects the biz-type byte upload, and a negative one the
			// plain upload; either way the whole stream is read into memory first.
			return bizType >= 0 ? put(IOUtils.toByteArray(input), type, id, bizType) : put(IOUtils.toByteArray(input), type, id);
		} else {
			File file = null;
			ServiceLog.debug("FdfsStore[put]is big object stream ,begin save stream to file");
			try {
				file = FileUtil.createTempFile(input,
						id.replaceAll("/", "_") + "." + type);
			} catch (Exception e) {
				ServiceLog.error("FdfsStore[put]save stream to file error:" + e);
				throw new Exception(e);
			}
			ServiceLog
					.debug("FdfsStore[put]save file success,begin upload file to fdfs,file:"
							+ file.getPath());
			try {
				if (file != null) {
					if (bizType >= 0) {
						fileId = put(file, id, "", bizType);
					} else {
						fileId = put(file, id);
					}
				}
			} catch (Exception e) {
				ServiceLog.debug("FdfsStore[put]upload file to fdfs error:"
						+ e);
				throw new Exception(e);
			} finally {
				if (file != null) {
					file.delete();
				}
			}
			return fileId;

		}
	}

}
