/*
 * Not a stand-in for a class: the Elasticsearch 5.6.16 server itself, which is not a Debian
 * package. Its own jars from Maven Central run in-process as this small Node subclass with the
 * Netty4 transport plugin, one node on 127.0.0.1 (no HTTP, no bundled modules). Tests start it on
 * a free port; main starts it beside the web app (see the README).
 */
package com.talromex.eap.stubs;

import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class ElasticsearchServer extends Node {

	/**
	 * Starts a node listening for the transport client on 127.0.0.1:port, keeping its data under
	 * home (a new temporary folder when null).
	 */
	public static ElasticsearchServer start(int port, String clusterName, String home) throws Exception {
		// As on a real server, no assertions (test runs enable them; 5.6's cgroup probe fails one).
		Node.class.getClassLoader().setPackageAssertionStatus("org.elasticsearch", false);
		Settings settings = Settings.builder()
				.put("path.home", home != null ? home : Files.createTempDirectory("es-home").toString())
				.put("cluster.name", clusterName).put("network.host", "127.0.0.1")
				.put("transport.tcp.port", port).put("transport.type", "netty4").put("http.enabled", false)
				.put("discovery.type", "single-node").build();
		ElasticsearchServer node = new ElasticsearchServer(settings);
		node.start();
		return node;
	}

	private ElasticsearchServer(Settings settings) {
		super(InternalSettingsPreparer.prepareEnvironment(settings, null),
				Collections.singletonList(Netty4Plugin.class));
	}

	/**
	 * Arguments: port (9300), cluster name (elastic), data folder (target/es-home); runs until
	 * the JVM is stopped.
	 */
	public static void main(String[] args) throws Exception {
		final ElasticsearchServer node = start(args.length > 0 ? Integer.parseInt(args[0]) : 9300,
				args.length > 1 ? args[1] : "elastic", args.length > 2 ? args[2] : "target/es-home");
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					node.close();
				} catch (Exception e) {
				}
			}
		});
		new CountDownLatch(1).await();
	}
}
