/*
 * Starts a ZooKeeper server inside the test JVM, bound to the loopback address on a port the
 * system picks. It exposes the server, its connection factory and a host:port connect string; the
 * tests use server and factory to expire sessions.
 */
package com.mivaro.framework.zookeeper;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * An in-process ZooKeeper server on a free loopback port, its data under target/.
 */
public class ZkTestServer {
	public final ZooKeeperServer server;
	public final ServerCnxnFactory factory;
	public final String connect;

	public ZkTestServer() throws Exception {
		// A new temporary directory under target for each instance holds both snapshots and the
		// transaction log; target must already exist.
		File dir = Files.createTempDirectory(Paths.get("target"), "zookeeper").toFile();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// 2000 is the tick time in milliseconds.
		server = new ZooKeeperServer(dir, dir, 2000);
		// Port 0 lets the system choose the port; 100 caps the connections from one client
		// address.
		factory = ServerCnxnFactory.createFactory(new InetSocketAddress(loopback, 0), 100);
		factory.startup(server);
		// getLocalPort gives the port actually bound.
		connect = loopback.getHostAddress() + ":" + factory.getLocalPort();
	}

	public void stop() {
		factory.shutdown();
		server.shutdown();
	}
}
