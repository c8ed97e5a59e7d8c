package com.talromex.eap.blob;

/**
 * 对象存储类型；getType() 为控制台参数 BLOB_TYPE 的取值
 * 
 */
public enum BlobType {
	/**
	 * FastDFS 分布式文件系统
	 */
	fdfs("fdfs"),
	/**
	 * 本地磁盘
	 */
	localfs("localfs");

	/**
	 * Equal to name() for both constants, so BLOB_TYPE uses the constant names.
	 */
	private final String type;

	private BlobType(String type) {
		this.type = type;
	}

	/**
	 * @return BLOB_TYPE 中的名称，如 "fdfs"
	 */
	public String getType() {
		return type;
	}
}
