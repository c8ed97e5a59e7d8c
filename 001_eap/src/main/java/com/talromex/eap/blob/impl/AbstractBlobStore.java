/*
 * Gives blob stores a file's content type, taken from the extension of its name, and the root path
 * prefix, which depends on the operating system.
 */
package com.talromex.eap.blob.impl;

import com.talromex.eap.blob.Blob;
import com.talromex.eap.blob.BlobStore;

import java.io.File;

/**
 * 对象存储的公共部分
 * 
 */
public abstract class AbstractBlobStore implements BlobStore {

	/**
	 * 文件的内容类型，即文件名最后一个点之后的后缀（保持原大小写）；没有后缀时为 OTHER
	 * 
	 * @param file
	 *            文件
	 * @return 后缀，不含点
	 */
	protected String getContentType(File file) {
		final String name = file.getName();
		final int i = name.lastIndexOf('.');
		// A name such as ".profile" (dot at index 0) or "a." (dot last) has no usable extension
		// and yields OTHER.
		if (i > 0 && i < name.length() - 1) {
			return name.substring(i + 1);
		}
		return Blob.types.OTHER.name();
	}

	/**
	 * Windows 下为空串（路径以盘符开头，如 "D:/"），其他系统为 "/"（盘符成为顶层目录，如 "/D:/"）
	 */
	public static String getRootPathPrefix() {
		final String osName = System.getProperty("os.name").toLowerCase();
		return osName.indexOf("win") >= 0 ? "" : "/";
	}
}
