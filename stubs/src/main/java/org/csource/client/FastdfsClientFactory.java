/*
 * Stands in for the FastDFS client extension (package org.csource.client), which is not
 * published. This replacement talks to no FastDFS server: it keeps the files on this machine's
 * local disk, in the folder named by the system property "fdfs.stub.dir" (default
 * java.io.tmpdir/fdfs-stub), under FastDFS-style file ids.
 */
package org.csource.client;

import java.io.File;
import java.io.IOException;

/**
 * Builds FastdfsClientEx instances.
 */
public class FastdfsClientFactory {
	/**
	 * System property naming the folder that holds the files.
	 */
	public static final String STUB_DIR_PROPERTY = "fdfs.stub.dir";

	/**
	 * @param connectTimeout
	 *            connect timeout in ms (no connection is made here)
	 * @param networkTimeout
	 *            network timeout in ms (no connection is made here)
	 * @param trackerServer
	 *            tracker address list such as "127.0.0.1:22122" (no tracker is contacted here)
	 * @return a client keeping files under the folder named by "fdfs.stub.dir"
	 * @throws IOException
	 *             when that folder cannot be created
	 */
	public static FastdfsClientEx getFastdfsClient(int connectTimeout, int networkTimeout, String trackerServer)
			throws IOException {
		final String dir = System.getProperty(STUB_DIR_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "fdfs-stub").getPath());
		final File root = new File(dir);
		if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
			throw new IOException("Cannot create folder " + root.getAbsolutePath());
		}
		return new FastdfsClientEx(root);
	}
}
