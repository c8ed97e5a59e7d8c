/*
 * Stands in for the FastDFS client extension (package org.csource.client), which is not
 * published. This replacement talks to no FastDFS server: it keeps the files on this machine's
 * local disk under FastDFS-style file ids.
 */
package org.csource.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.csource.common.MyException;
import org.csource.common.NameValuePair;
import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.StorageClient1;

/**
 * File operations on a local folder. A file id looks like a real one,
 * "group1/M00/3A/C5/fwAAAV...AAAA583.jpg", and the file lives at &lt;folder&gt;/&lt;file id&gt;. As a
 * FastDFS storage server does, the 27 base64 characters of the name encode the source address
 * (127.0.0.1 here), the create time, the size (high 32 bits marked random) and the crc32, so the
 * served client's StorageClient1.get_file_info1 reads them back without a server; the extension is
 * cut to 6 characters and padded in front with random digits.
 */
public class FastdfsClientEx {
	private static final String GROUP_NAME = "group1";
	private static final String STORE_PATH = "M00";
	private static final byte[] SOURCE_IP = { 127, 0, 0, 1 };
	/**
	 * Every id this class writes: group, store path, two hex folders, 27 base64 characters, then
	 * random digits and the extension, 44 characters after the group.
	 */
	private static final Pattern FILE_ID = Pattern
			.compile("[A-Za-z0-9_]{1,16}/M[0-9A-F]{2}/[0-9A-F]{2}/[0-9A-F]{2}/[A-Za-z0-9_-]{27}[0-9]*(\\.[A-Za-z0-9_.-]*)?");
	private static final Pattern EXT_NAME = Pattern.compile("[A-Za-z0-9_.-]*");
	private static final String META_SUFFIX = "-m";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final File root;
	private final Random random = new Random();

	FastdfsClientEx(File root) {
		this.root = root;
	}

	/**
	 * @return size, create time, crc32 and source address, or null when no such file is stored
	 */
	public FileInfo getFileInfo(String fileId) throws IOException, MyException {
		final File file = toFile(fileId);
		if (file == null || !file.isFile()) {
			return null;
		}
		return new StorageClient1().get_file_info1(fileId);
	}

	/**
	 * @return true when the file was there and is deleted
	 */
	public boolean deleteFile(String fileId) throws IOException, MyException {
		final File file = toFile(fileId);
		if (file == null || !file.isFile()) {
			return false;
		}
		new File(file.getPath() + META_SUFFIX).delete();
		return file.delete();
	}

	/**
	 * @return the content, or null when no such file is stored
	 */
	public byte[] downloadFile(String fileId) throws IOException, MyException {
		final File file = toFile(fileId);
		if (file == null || !file.isFile()) {
			return null;
		}
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Uploads a local file; the extension comes from its name, as the FastDFS client takes it.
	 */
	public String uploadFile(File file) throws IOException, MyException {
		return uploadFile(file, -1);
	}

	/**
	 * @param bizType
	 *            business type; it only selects storage on a real cluster, here all files share
	 *            one folder
	 */
	public String uploadFile(File file, int bizType) throws IOException, MyException {
		final String name = file.getName();
		String ext = "";
		final int pos = name.lastIndexOf('.');
		if (pos > 0 && name.length() - pos <= ProtoCommon.FDFS_FILE_EXT_NAME_MAX_LEN + 1) {
			ext = name.substring(pos + 1);
		}
		final InputStream input = new BufferedInputStream(new FileInputStream(file));
		try {
			return store(input, file.length(), ext, null);
		} finally {
			input.close();
		}
	}

	/**
	 * Uploads exactly size bytes read from input; the stream is not closed.
	 */
	public String uploadFile(InputStream input, long size, String extName) throws IOException, MyException {
		return uploadFile(input, size, extName, -1);
	}

	/**
	 * @param bizType
	 *            business type; it only selects storage on a real cluster
	 */
	public String uploadFile(InputStream input, long size, String extName, int bizType)
			throws IOException, MyException {
		return store(input, size, extName, null);
	}

	/**
	 * @param metaList
	 *            meta data, may be null; kept beside the file as FastDFS does ("&lt;name&gt;-m")
	 */
	public String uploadFile(byte[] content, String extName, NameValuePair[] metaList)
			throws IOException, MyException {
		return uploadFile(content, extName, -1, metaList);
	}

	/**
	 * @param bizType
	 *            business type; it only selects storage on a real cluster
	 */
	public String uploadFile(byte[] content, String extName, int bizType, NameValuePair[] metaList)
			throws IOException, MyException {
		return store(new ByteArrayInputStream(content), content.length, extName, metaList);
	}

	/**
	 * The stored file for a well-formed id, or null for any other text.
	 */
	private File toFile(String fileId) {
		if (fileId == null || !FILE_ID.matcher(fileId).matches()) {
			return null;
		}
		if (fileId.length() - fileId.indexOf('/') - 1 != ProtoCommon.NORMAL_LOGIC_FILENAME_LENGTH) {
			return null;
		}
		return new File(root, fileId);
	}

	/**
	 * Copies the content to a temporary file, then moves it under a new id.
	 */
	private String store(InputStream input, long size, String extName, NameValuePair[] metaList)
			throws IOException, MyException {
		String ext = extName == null ? "" : extName;
		if (ext.length() > ProtoCommon.FDFS_FILE_EXT_NAME_MAX_LEN) {
			ext = ext.substring(0, ProtoCommon.FDFS_FILE_EXT_NAME_MAX_LEN);
		}
		if (!EXT_NAME.matcher(ext).matches()) {
			throw new MyException("invalid file ext name: " + extName);
		}
		if (size < 0) {
			throw new MyException("invalid file size: " + size);
		}
		final File temp = File.createTempFile("upload", ".tmp", root);
		try {
			final CRC32 crc = new CRC32();
			final OutputStream output = new FileOutputStream(temp);
			try {
				final byte[] buffer = new byte[8192];
				long left = size;
				while (left > 0) {
					final int n = input.read(buffer, 0, (int) Math.min(buffer.length, left));
					if (n < 0) {
						throw new IOException("stream ended " + left + " bytes before the given size " + size);
					}
					output.write(buffer, 0, n);
					crc.update(buffer, 0, n);
					left -= n;
				}
			} finally {
				output.close();
			}
			while (true) {
				final String fileId = newFileId(size, (int) crc.getValue(), ext);
				final File file = new File(root, fileId);
				file.getParentFile().mkdirs();
				try {
					Files.move(temp.toPath(), file.toPath());
				} catch (FileAlreadyExistsException e) {
					continue;
				}
				if (metaList != null && metaList.length > 0) {
					Files.write(new File(file.getPath() + META_SUFFIX).toPath(),
							ProtoCommon.pack_metadata(metaList).getBytes(UTF8));
				}
				return fileId;
			}
		} finally {
			temp.delete();
		}
	}

	/**
	 * A new id laid out as a storage server writes it; see the class comment.
	 */
	private String newFileId(long size, int crc32, String ext) throws IOException {
		final byte[] buff = new byte[4 * 5];
		System.arraycopy(SOURCE_IP, 0, buff, 0, 4);
		putInt(buff, 4, (int) (System.currentTimeMillis() / 1000));
		long maskedSize = size;
		if (size <= 0xFFFFFFFFL) {
			final int mark;
			synchronized (random) {
				mark = (random.nextInt() & 0x007FFFFF) | 0x80000000;
			}
			maskedSize = (((long) mark) << 32) | size;
		}
		System.arraycopy(ProtoCommon.long2buff(maskedSize), 0, buff, 4 * 2, 8);
		putInt(buff, 4 * 4, crc32);

		String encoded = StorageClient.base64.encode(buff);
		encoded = encoded.substring(0, ProtoCommon.FDFS_FILENAME_BASE64_LENGTH);

		final StringBuilder sb = new StringBuilder(64);
		sb.append(GROUP_NAME).append('/').append(STORE_PATH).append('/');
		synchronized (random) {
			sb.append(String.format("%02X/%02X/", random.nextInt(256), random.nextInt(256)));
			sb.append(encoded);
			final int padLength = ext.length() == 0 ? ProtoCommon.FDFS_FILE_EXT_NAME_MAX_LEN + 1
					: ProtoCommon.FDFS_FILE_EXT_NAME_MAX_LEN - ext.length();
			for (int i = 0; i < padLength; i++) {
				sb.append((char) ('0' + random.nextInt(10)));
			}
		}
		if (ext.length() > 0) {
			sb.append('.').append(ext);
		}
		return sb.toString();
	}

	private static void putInt(byte[] buff, int offset, int value) {
		buff[offset] = (byte) (value >>> 24);
		buff[offset + 1] = (byte) (value >>> 16);
		buff[offset + 2] = (byte) (value >>> 8);
		buff[offset + 3] = (byte) value;
	}
}
