package com.talromex.eap.blob;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * 二进制对象（图片、视频等大数据）
 * 
 */
public interface Blob {
	/**
	 * Known file extensions. The ordinal is written into localfs ids as the character '0' + ordinal
	 * (FileUtil.index / FileUtil.type), so constants may only be appended, never reordered, and
	 * with at most ten of them the id ends in a plain digit.
	 */
	public enum types {
		/**
		 * Ordinals run 0 to 9 here, so OTHER is written as '9'. A new constant goes after OTHER,
		 * since inserting one before it would change OTHER's ordinal. An eleventh constant would
		 * give '0' + 10, which is ':'.
		 */
		JPG, JPEG, PNG, GIF, BMP, TXT, XLS, XLSX, PDF,
		/**
		 * Any other extension; such files keep their own extension on disk.
		 */
		OTHER
	}

	/**
	 * 对象ID
	 */
	public String getId();

	/**
	 * 文件名称
	 */
	public String getName();

	/**
	 * 内容类型（文件后缀）
	 */
	public String getContentType();

	/**
	 * 文件大小（字节）
	 */
	public long getSize();

	/**
	 * 最后更新时间
	 */
	public Date getLastModifyDate();

	/**
	 * 过期时间，未设置为null
	 */
	public Date getExpireDate();

	/**
	 * 设置过期时间
	 */
	public void expires(Date expire);

	/**
	 * 容器名称，无则为null
	 */
	public String getContainer();

	/**
	 * 将内容写入输出流
	 */
	public void write(OutputStream output) throws IOException;

	/**
	 * 读取内容的输入流，由调用者关闭
	 */
	public InputStream getInputStream() throws IOException;
}
