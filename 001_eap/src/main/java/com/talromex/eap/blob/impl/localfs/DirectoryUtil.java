package com.talromex.eap.blob.impl.localfs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 子目录分配：把每天的文件轮流分散到 256 个子目录 "00" ~ "ff" 中
 */
public class DirectoryUtil {
	private static final AtomicInteger counter = new AtomicInteger();

	/**
	 * Next folder name, two lowercase hex digits; ZipUtil packs it as first*16 + second and reads
	 * it back with the same lowercase digits, so the value must stay below 256 and in lowercase.
	 * 
	 * @return 两位十六进制子目录名
	 */
	public static String getPath() {
		// The counter wraps past Integer.MAX_VALUE to negative values; & 0xff still keeps 0..255.
		// For example, -1 gives "ff".
		final int n = counter.getAndIncrement() & 0xff;
		final String hex = Integer.toHexString(n);
		// Pads single digits, for example "a" becomes "0a".
		return hex.length() == 1 ? "0" + hex : hex;
	}
}
