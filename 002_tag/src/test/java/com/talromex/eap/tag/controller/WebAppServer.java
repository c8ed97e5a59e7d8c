/*
 * Lays out target/test-webapp by copying the webapp sources, then the main classes and then the
 * test classes over one another. It serves that folder at /portal on one Jetty server bound to a
 * free port. The helpers open connections, sign in through sso/login and read bodies. start acts
 * only once per JVM, so every test shares the server and the port field, which stays 0 until start
 * completes.
 */
package com.talromex.eap.tag.controller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.json.JSONObject;

/**
 * The web app as the war lays it out (src/main/webapp with the built classes, and the test
 * classes, under WEB-INF/classes), served at /portal by an embedded Jetty with JNDI.
 */
public class WebAppServer {
	/**
	 * Null until start; after that, every start returns at once.
	 */
	private static Server server;
	private static int port;

	public static synchronized void start() throws Exception {
		// The check runs inside the synchronized method, so concurrent callers start only one
		// server.
		if (server != null) {
			return;
		}
		Path webapp = Paths.get("target/test-webapp");
		// Order matters: test classes are copied last and replace main classes at the same path.
		copy(Paths.get("src/main/webapp"), webapp);
		copy(Paths.get("target/classes"), webapp.resolve("WEB-INF/classes"));
		copy(Paths.get("target/test-classes"), webapp.resolve("WEB-INF/classes"));

		// Port 0 lets the system choose a free port, which is read back after start.
		server = new Server(0);
		WebAppContext context = new WebAppContext(webapp.toString(), "/portal");
		// These configurations add web.xml, JNDI environment entries and annotation scanning to
		// the context.
		context.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new EnvConfiguration(), new PlusConfiguration(), new AnnotationConfiguration(),
				new JettyWebXmlConfiguration() });
		context.setOverrideDescriptor("../stubs/sso-override-web.xml");
		// The parent loader comes first, so classes on the test classpath, such as EAP, are the
		// ones the app uses, and tests can register services in EAP.bean directly.
		context.setParentLoaderPriority(true);
		// A failure during startup makes server.start throw instead of leaving the app
		// unavailable.
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** GET /portal + path; answers the body whatever the status. */
	public static String get(String path) throws IOException {
		return read(open(path));
	}

	public static HttpURLConnection open(String path) throws IOException {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/portal" + path).openConnection();
	}

	/** GET /portal + path as the user, signed in at the sign-on stand-in (schema password changeme). */
	public static String get(String path, String user) throws IOException {
		return read(open(path, user));
	}

	public static HttpURLConnection open(String path, String user) throws IOException {
		// The part of the token after the first comma becomes the cookie, e.g. "a,b" gives "b";
		// with no comma, indexOf is -1 and the whole token is used.
		String token = new JSONObject(get("/rest/v6/sso/login?username=" + user + "&password=changeme")).getString("token");
		HttpURLConnection conn = open(path);
		conn.setRequestProperty("Cookie", "JSESSIONIDSSO=" + token.substring(token.indexOf(',') + 1));
		return conn;
	}

	public static int port() {
		return port;
	}

	public static String read(HttpURLConnection conn) throws IOException {
		// Statuses from 400 up are read from the error stream, so error bodies come back like
		// normal ones.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		// The body is decoded as UTF-8 whatever the response's charset is.
		return out.toString("UTF-8");
	}

	private static void copy(Path from, Path to) throws IOException {
		// A missing source folder, such as target/test-classes before a build, is skipped.
		if (!from.toFile().isDirectory()) {
			return;
		}
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				// The path is relativized to a string and resolved onto the target, so the folder
				// layout is kept.
				Path target = to.resolve(from.relativize(p).toString());
				if (p.toFile().isDirectory()) {
					target.toFile().mkdirs();
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// Makes sure the target folder exists even when the source folder is empty.
		new File(to.toString()).mkdirs();
	}
}
