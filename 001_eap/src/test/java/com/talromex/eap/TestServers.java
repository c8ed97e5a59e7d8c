package com.talromex.eap;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

import org.apache.activemq.broker.BrokerService;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Servers on loopback for the tests: Redis (Debian's redis-server as a child process), and
 * ZooKeeper, Kafka and ActiveMQ in this JVM. Run as a program, it starts ZooKeeper, Kafka and
 * ActiveMQ on the ports given (default 2181 9092 61616) and keeps them up.
 */
public class TestServers {

	/**
	 * Binding port 0 lets the system pick a free port; the socket is closed on return, so nothing
	 * holds the port for the caller.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Needs redis-server on the path; --save "" and --appendonly no keep nothing on disk, and
	 * output goes to a log file under target, which must exist.
	 */
	public static Process redis(int port) throws Exception {
		Process p = new ProcessBuilder("redis-server", "--port", "" + port, "--bind", "127.0.0.1", "--save", "",
				"--appendonly", "no").redirectErrorStream(true).redirectOutput(new File("target/redis-" + port + ".log"))
				.start();
		// start returns before Redis listens, so this waits until the port accepts a connection.
		waitForPort(port);
		return p;
	}

	public static ServerCnxnFactory zookeeper(int port) throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		// Accepts at most 100 client connections.
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 100);
		// One temporary folder serves as both snapshot and log folder, with a 2000 ms tick.
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		return factory;
	}

	public static KafkaServerStartable kafka(int port, String zk) throws Exception {
		Properties p = new Properties();
		p.put("zookeeper.connect", zk);
		p.put("broker.id", "0");
		p.put("listeners", "PLAINTEXT://127.0.0.1:" + port);
		p.put("log.dirs", Files.createTempDirectory("kafka").toString());
		// Only one broker exists, so the offsets topic cannot have more than one replica.
		p.put("offsets.topic.replication.factor", "1");
		p.put("delete.topic.enable", "true");
		KafkaServerStartable kafka = new KafkaServerStartable(new KafkaConfig(p));
		kafka.startup();
		return kafka;
	}

	public static BrokerService activemq(int port) throws Exception {
		BrokerService broker = new BrokerService();
		// The port in the name keeps several brokers in one JVM apart.
		broker.setBrokerName("eap" + port);
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:" + port);
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	static void waitForPort(int port) throws Exception {
		// 100 tries 100 ms apart give about ten seconds before giving up.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("nothing listens on " + port);
	}

	/**
	 * Arguments are positional: ZooKeeper, Kafka and ActiveMQ ports, each falling back to its
	 * default when absent.
	 */
	public static void main(String[] args) throws Exception {
		int zk = args.length > 0 ? Integer.parseInt(args[0]) : 2181;
		int kafka = args.length > 1 ? Integer.parseInt(args[1]) : 9092;
		int amq = args.length > 2 ? Integer.parseInt(args[2]) : 61616;
		zookeeper(zk);
		kafka(kafka, "127.0.0.1:" + zk);
		activemq(amq);
		System.out.println("ZooKeeper 127.0.0.1:" + zk + ", Kafka 127.0.0.1:" + kafka + ", ActiveMQ tcp://127.0.0.1:" + amq);
		// Joining the current thread never returns, which keeps the process and its servers up
		// until it is killed.
		Thread.currentThread().join();
	}
}
