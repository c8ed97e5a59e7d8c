/*
 * Exercises both blob stores through EAP.blob the way module code uses them. Before any test, a
 * small HTTP server is started over the folder named by the fdfs.stub.dir property and its port is
 * set as the console TRACKER_HTTP_PORT setting, so fdfs reads over HTTP reach that folder. Each
 * test stores the same 12-byte content, putEveryWay going through all eleven put overloads, and
 * assertStored checks that an id handed out by put reads back through exists, findById, download
 * and getFile. Removal, unknown ids, the expiry argument and a localfs id whose folder cannot be
 * made are checked as well.
 */
package com.talromex.eap.blob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talromex.eap.EAP;
import com.talromex.eap.blob.impl.fdfs.FdfsStore;
import com.talromex.eap.blob.impl.localfs.LocalFSStore;
import com.talromex.eap.blob.impl.localfs.ZipUtil;
import com.talromex.eap.core.app.TestSettings;
import com.talromex.eap.util.DateUtil;
import com.talromex.eap.util.FastDFSUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EAP.blob as a module calls it: localfs under the SHARE_DRIVER folder, fdfs through the stand-in
 * client, whose folder a small HTTP server serves on TRACKER_HTTP_PORT as a storage server would.
 */
public class BlobStoreTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static final byte[] DATA = "blob content".getBytes();
	private static HttpServer http;

	@BeforeClass
	public static void serveFdfsFolder() throws Exception {
		final File root = new File(System.getProperty("fdfs.stub.dir"));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			// The request path is resolved under the served folder, just as the file id sits under
			// a storage server's web root.
			File f = new File(root, ex.getRequestURI().getPath());
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			// Length -1 means no body, so a missing file gets a bare 404; an existing empty file
			// gets 200 with no body.
			ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		// Port 0 above gave a free port, which is only known once the server is bound.
		TestSettings.set("console", "TRACKER_HTTP_PORT", String.valueOf(http.getAddress().getPort()));
	}

	@AfterClass
	public static void stop() {
		http.stop(0);
	}

	@Test
	public void theConsoleTypeAndTheIdChooseTheStore() throws Exception {
		// The no-argument store is expected to be localfs.
		BlobStore local = EAP.blob.getStore();
		assertTrue(local instanceof LocalFSStore);
		assertTrue(EAP.blob.getStore(BlobType.localfs) instanceof LocalFSStore);
		BlobStore fdfs = EAP.blob.getStore(BlobType.fdfs);
		assertTrue(fdfs instanceof FdfsStore);
		assertTrue(EAP.blob.getStore(local.put(DATA, "txt", local.getNextId("txt"))) instanceof LocalFSStore);
		// fdfs assigns its own id when none is given, and the id alone leads back to the very same
		// store instance.
		assertSame(fdfs, EAP.blob.getStore(fdfs.put(DATA, "txt", null)));
	}

	@Test
	public void localfsKeepsEveryPutUnderItsIdInDatedFolders() throws Exception {
		BlobStore store = EAP.blob.getStore(BlobType.localfs);
		List<String> ids = putEveryWay(store);
		// The eleven ids must all differ, so the set loses none of them.
		assertEquals(ids.size(), new HashSet<String>(ids).size());
		for (String id : ids) {
			assertStored(store, id, "PNG");
			// Every localfs file lands in a folder named by today's date.
			assertTrue(store.getFile(id).getPath().startsWith("/h:/" + DateUtil.getDate() + "/"));
		}
		// any other extension is kept on disk and found from the id alone
		String other = store.put(file("notes.docx"));
		// A non-image extension is marked in the id's last character, a digit equal to the ordinal
		// of OTHER.
		assertEquals((char) ('0' + Blob.types.OTHER.ordinal()), other.charAt(other.length() - 1));
		assertStored(store, other, "DOCX");
	}

	@Test
	public void fdfsKeepsEveryPutUnderTheIdsItHandsOut() throws Exception {
		BlobStore store = EAP.blob.getStore(BlobType.fdfs);
		for (String id : putEveryWay(store)) {
			Map<String, Object> info = FastDFSUtil.decode(id);
			// The size and server read out of the id itself must match the content and the
			// loopback host.
			assertEquals((long) DATA.length, info.get("size"));
			assertEquals("127.0.0.1", info.get("server"));
			// fdfs reports the extension in lower case, localfs in upper case.
			assertStored(store, id, "png");
		}
	}

	@Test
	public void unknownRemovedAndExpiredFiles() throws Exception {
		for (BlobType type : BlobType.values()) {
			BlobStore store = EAP.blob.getStore(type);
			// For localfs a fresh, never-used id serves as the unknown one; for fdfs a made-up
			// path under group1 does.
			String unknown = type == BlobType.fdfs ? "group1/M00/00/00/no-such-file.png" : store.getNextId("png");
			assertFalse(store.exists(unknown));
			assertNull(store.findById(unknown));
			assertNull(store.download(unknown));

			String id = store.put(DATA, "png", store.getNextId("png"));
			Blob removed = store.findById(id);
			assertTrue(store.remove(id));
			assertFalse(store.exists(id));
			assertNull(store.findById(id));
			// A second remove of the same id reports false.
			assertFalse(store.remove(id));
			try {
				// A Blob taken before removal must fail with IOException on write, not write
				// partial content.
				removed.write(new ByteArrayOutputStream());
				fail(type + " wrote a removed file as if whole");
			} catch (IOException e) {
			}

			// neither store supports expiry: a file past it stays
			id = store.put(DATA, "png", store.getNextId("png"), 1);
			// The sleep of 1.1 s outlasts the expiry value of 1 given to put, yet no expire date
			// is set and the content still reads back.
			Thread.sleep(1100);
			assertNull(store.findById(id).getExpireDate());
			assertStored(store, id, type == BlobType.fdfs ? "png" : "PNG");
		}
	}

	@Test
	public void otherIdWhoseFolderCannotBeMadeIsAbsent() throws Exception {
		Method encode = ZipUtil.class.getDeclaredMethod("encode", int.class, String.class, String.class,
				String.class, long.class, String.class);
		// encode is private, so it is called by reflection to build an id for a fixed past date
		// folder.
		encode.setAccessible(true);
		String id = (String) encode.invoke(null, 1, "h", "2020-01-01", "00", 1L, "docx");
		File day = new File("/h:/2020-01-01");
		FileUtils.deleteQuietly(day);
		// With a plain file at the date folder's path that folder cannot be made, and the store
		// must report the id absent instead of throwing.
		FileUtils.touch(day); // a file where the date folder would go
		try {
			BlobStore store = EAP.blob.getStore(BlobType.localfs);
			assertFalse(store.exists(id));
			assertNull(store.findById(id));
		} finally {
			day.delete();
		}
	}

	private static List<String> putEveryWay(BlobStore s) throws Exception {
		File f = file("a.png");
		int size = DATA.length;
		// Each stream overload gets a new stream from in(), since a stream is used up once read;
		// the same File is reused because reading it leaves it unchanged.
		return Arrays.asList(s.put(f), s.put(f, s.getNextId("png")), s.put(f, "png", s.getNextId("png")),
				s.put(f, "png", s.getNextId("png"), 3), s.put(in(), "png"), s.put(in(), "png", s.getNextId("png")),
				s.put(in(), "png", s.getNextId("png"), 3), s.put(in(), size, "png", s.getNextId("png")),
				s.put(in(), size, "png", s.getNextId("png"), 3), s.put(DATA, "png", s.getNextId("png")),
				s.put(DATA, "png", s.getNextId("png"), 3));
	}

	private static void assertStored(BlobStore store, String id, String type) throws Exception {
		assertTrue(id, store.exists(id));
		Blob blob = store.findById(id);
		assertEquals(id, blob.getId());
		// Both the id and the name of the Blob equal the id that put returned.
		assertEquals(id, blob.getName());
		assertEquals(type, blob.getContentType());
		assertEquals(DATA.length, blob.getSize());
		// The file must have been written within the last 60 seconds.
		assertTrue(System.currentTimeMillis() - blob.getLastModifyDate().getTime() < 60000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		blob.write(out);
		assertArrayEquals(DATA, out.toByteArray());
		// The content is read four ways: write, getInputStream, download and the file on disk.
		assertArrayEquals(DATA, IOUtils.toByteArray(blob.getInputStream()));
		assertArrayEquals(DATA, store.download(id));
		assertArrayEquals(DATA, FileUtils.readFileToByteArray(store.getFile(id)));
	}

	private static File file(String name) throws Exception {
		File f = new File(tmp.getRoot(), name);
		// Rewrites the file each time, so every call gives the same 12 bytes.
		FileUtils.writeByteArrayToFile(f, DATA);
		return f;
	}

	private static ByteArrayInputStream in() {
		return new ByteArrayInputStream(DATA);
	}
}
