package com.talromex.eap.blob;

import java.io.File;
import java.io.InputStream;

/**
 * 二进制存储接口，图片，视频等大数据的存储
 * 
 */
public interface BlobStore {
	/**
	 * 判断对象是否存在
	 * 
	 * @param id
	 *            对象ID
	 * @return
	 */
	public boolean exists(String id);

	/**
	 * 按照ID查找对象
	 * 
	 * @param id
	 *            ID标识
	 * @return 返回系统二进制对象
	 */
	public Blob findById(String id);

	/**
	 * 存储文件，插入或者更新
	 * 
	 * @param file
	 *            文件的对象
	 * @throws Exception
	 * @return 已经保存的对象ID
	 */
	public String put(File file) throws Exception;

	/**
	 * 存储文件，插入或者更新
	 * 
	 * @param file
	 *            文件的对象
	 * @param filename
	 *            文件存储名称
	 * @throws Exception
	 * @return 已经保存的对象ID
	 */
	public String put(File file, String filename) throws Exception;

	/**
	 * 存储文件，插入或者更新
	 * 
	 * @param file
	 *            文件的对象
	 * @param filename
	 *            文件存储名称
	 * @param contentType
	 *            ContentType MIME
	 * @throws Exception
	 * @return 已经保存的对象ID
	 */
	public String put(File file, String filename, String contentType) throws Exception;

	/**
	 * 存储文件，插入或者更新
	 * 
	 * @param file
	 *            文件的对象
	 * @param filename
	 *            文件存储名称
	 * @param contentType
	 *            ContentType MIME
	 * @param second
	 *            过期时间 单位为秒 取决于底层实现是否支持
	 * @throws Exception
	 * @return 已经保存的对象ID
	 */
	public String put(File file, String filename, String contentType,int second) throws Exception;

	/**
	 * @param input
	 *            输入流
	 * @param filename
	 *            文件名称
	 * @throws Exception
	 * @return 已经保存的对象ID
	 */
	public String put(InputStream input, String filename) throws Exception;

	/**
	 * @param input
	 *            输入流
	 * @param filename
	 *            文件名称
	 * @param contentType
	 *            ContentType MIME
	 * @throws Exception
	 * @return 已经保存的对象ID
	 */
	public String put(InputStream input, String filename, String contentType) throws Exception;

	/**
	 * Overload with an explicit stream length, for callers that know the size before reading the
	 * stream.
	 */
	public String put(InputStream input, long size, String filename, String contentType) throws Exception;
	
	/**
	 * As above, plus an expiry in seconds, honoured only if the underlying store supports expiry.
	 */
	public String put(InputStream input, long size, String filename, String contentType,int second) throws Exception;
	
	/**
	 * @param input
	 *            输入流
	 * @param filename
	 *            文件名称
	 * @param contentType
	 *            ContentType MIME
	 * @param second
	 *            过期时间 单位为秒 取决于底层实现是否支持
	 * @throws Exception
	 * @return 已经保存的对象ID
	 */
	public String put(InputStream input, String filename, String contentType, int second) throws Exception;
	
	/**
	 * @param byteArray
	 *            文件byte 数据
	 * @param filename
	 *            文件名称
	 * @param contentType
	 *            ContentType MIME
	 * @throws Exception
	 * @return 已经保存的对象ID
	 */
	public String put(byte[] byteArray, String filename, String contentType) throws Exception;

	/**
	 * @param byteArray
	 *            文件byte 数据
	 * @param filename
	 *            文件名称
	 * @param contentType
	 *            ContentType MIME
	 * @param second
	 *            过期时间 单位为秒 取决于底层实现是否支持
	 * @throws Exception
	 * @return 已经保存的对象ID
	 */
	public String put(byte[] byteArray, String filename, String contentType, int second) throws Exception;

	/**
	 * 删除对象
	 * 
	 * @param id
	 *            对象ID
	 * @return
	 */
	public boolean remove(String id);

	/**
	 * 下载数据
	 * 
	 * @param id
	 *            ID
	 * @return
	 */
	public byte[] download(String id);

	/**
	 * 获取后缀相同的ID
	 * 
	 * @param suffix
	 *            后缀
	 * @return
	 */
	public String getNextId(String suffix);

	/**
	 * 获取后缀相同的ID<br/>
	 * */
	public String getNextId(String suffix, long pos);

	/**
	 * 获得文件
	 * */
	public File getFile(String id);
	/**
	 * 获得文件
	 * */
	public File getFile(String id,String name);
}
