package com.talromex.eap.util;

import java.util.HashMap;
import java.util.Map;

import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.StorageClient;

/**
 * Reads a FastDFS file id ("group1/M00/00/0A/wKgB...583.jpg"). The 27 base64 characters after the
 * store path hold the source server address, the create time, the file size and the crc32, written
 * by the storage server; they are read here the way the FastDFS client's get_file_info does.
 */
public class FastDFSUtil {

	/**
	 * Decodes a file id; a full URL ("http://host:port/group1/M00/...") or a leading "/" is
	 * accepted too.
	 * 
	 * @param id
	 *            FastDFS file id
	 * @return map with "id" (the bare file id, group first), "size" (Long, bytes), "time" (Long,
	 *         create time in seconds since 1970) and "server" (String, source server address); null
	 *         when the id is not a plain FastDFS file id (slave, appender and trunk files need a
	 *         query to the storage server and are not read here)
	 */
	public static Map<String, Object> decode(String id) {
		if (id == null) {
			return null;
		}
		String fileId = id.trim();
		final int scheme = fileId.indexOf("://");
		if (scheme >= 0) {
			// The path starts at the first "/" after the host; a URL without a path holds no file
			// id.
			final int path = fileId.indexOf('/', scheme + 3);
			if (path < 0) {
				return null;
			}
			fileId = fileId.substring(path);
		}
		// Drops every leading slash so the group name comes first.
		while (fileId.startsWith("/")) {
			fileId = fileId.substring(1);
		}
		final int pos = fileId.indexOf('/');
		// There must be a non-empty group before the first "/" and a file name after it.
		if (pos <= 0 || pos == fileId.length() - 1) {
			return null;
		}
		final String remoteFilename = fileId.substring(pos + 1);
		// Same length rules as StorageClient.get_file_info: store path, base64 part, padded ext.
		if (remoteFilename.length() < ProtoCommon.FDFS_FILE_PATH_LEN + ProtoCommon.FDFS_FILENAME_BASE64_LENGTH
				+ ProtoCommon.FDFS_FILE_EXT_NAME_MAX_LEN + 1) {
			return null;
		}
		final byte[] buff;
		try {
			buff = StorageClient.base64.decodeAuto(remoteFilename.substring(ProtoCommon.FDFS_FILE_PATH_LEN,
					ProtoCommon.FDFS_FILE_PATH_LEN + ProtoCommon.FDFS_FILENAME_BASE64_LENGTH));
		} catch (RuntimeException e) {
			return null;
		}
		// The fields are 4-byte server address, 4-byte time, 8-byte size at offset 8, then 4-byte
		// crc32, so 20 bytes in all.
		if (buff == null || buff.length < 4 * 5) {
			return null;
		}
		long size = ProtoCommon.buff2long(buff, 4 * 2);
		// The id is not read when it is longer than the trunk name length, longer than the normal
		// name length with no trunk mark in the size, or has the appender bit set in the size.
		if (remoteFilename.length() > ProtoCommon.TRUNK_LOGIC_FILENAME_LENGTH
				|| (remoteFilename.length() > ProtoCommon.NORMAL_LOGIC_FILENAME_LENGTH
						&& (size & ProtoCommon.TRUNK_FILE_MARK_SIZE) == 0)
				|| (size & ProtoCommon.APPENDER_FILE_SIZE) != 0) {
			return null;
		}
		if ((size >> 63) != 0) {
			// The high 32 bits carry a random mark; the low 32 bits are the size.
			size &= 0xFFFFFFFFL;
		}
		// An empty address means the first 4 bytes hold no usable server.
		final String server = ProtoCommon.getIpAddress(buff, 0);
		if (server.length() == 0) {
			return null;
		}
		final Map<String, Object> map = new HashMap<String, Object>();
		// Stored without scheme, host or leading slash, so it can be appended straight to a base
		// URL.
		map.put("id", fileId);
		map.put("size", Long.valueOf(size));
		// The time is read as unsigned 32 bits, so it does not turn negative once past the int
		// range.
		map.put("time", Long.valueOf(ProtoCommon.buff2int(buff, 4) & 0xFFFFFFFFL));
		map.put("server", server);
		return map;
	}

	/**
	 * HTTP address of a file on the storage server that holds it (the source server in the id),
	 * e.g. "http://192.168.1.5:8088/group1/M00/00/0A/wKgB...583.jpg".
	 * 
	 * @param id
	 *            FastDFS file id
	 * @param port
	 *            HTTP port of the storage server
	 * @throws IllegalArgumentException
	 *             when the id cannot be decoded
	 */
	public static String identityToFullUrl(String id, int port) {
		final Map<String, Object> map = decode(id);
		if (map == null) {
			throw new IllegalArgumentException("Not a FastDFS file id: " + id);
		}
		// The port is used as given; it is not checked.
		return "http://" + map.get("server") + ":" + port + "/" + map.get("id");
	}
}
