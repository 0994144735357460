/*
 * Tests the ZkNode, ZkChildren and ZkMap caches against an in-process server. Changes are made
 * through a separate raw session, writer, so the ZkClient under test learns of them only through
 * its watches. A listener records each change as old -> new into the events queue, and the tests
 * take these in order with a ten-second wait. After registering a monitor, a test drains the
 * client's background queue before making its next change. The last test expires the client's
 * session to check the reread that follows a new session.
 */
package com.mivaro.framework.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivaro.framework.zookeeper.exception.DataException;
import com.mivaro.framework.zookeeper.exception.ZkTimeoutException;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxn;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZkCacheTest {
	private static ZkTestServer zookeeper;
	private static ZooKeeper writer;
	private ZkClient client;
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		zookeeper = new ZkTestServer();
		// writer ignores its own events; it is used only to make changes.
		writer = new ZooKeeper(zookeeper.connect, 30000, event -> {
		});
	}

	@AfterClass
	public static void stopServer() throws Exception {
		writer.close();
		zookeeper.stop();
	}

	@Before
	public void connect() {
		client = new ZkClient(zookeeper.connect);
	}

	@After
	public void close() {
		client.close();
	}

	@Test
	public void nodeReadsValueAndHearsChangeDeletionAndCreation() throws Exception {
		create("/node", "v1");
		ZkNode<String> node = new ZkNode<String>(client, "/node", StringDeserializer.INSTANCE, true, true);
		try {
			// Before any sync the cache holds nothing, and a read throws DataException instead of
			// returning null.
			node.getData();
			fail("read before sync");
		} catch (DataException expected) {
		}
		node.sync(false);
		assertEquals("v1", node.getData());
		// An expectation other than the value held is answered at once.
		node.monitor("v0", this::record);
		assertEquals("v0 -> v1", next());
		awaitJobs();

		writer.setData("/node", bytes("v2"), -1);
		assertEquals("v1 -> v2", next());
		// After the deletion the node keeps watching for creation, which is why the recreate below
		// is heard.
		writer.delete("/node", -1);
		assertEquals("v2 -> null", next());
		assertNull(node.getData());
		create("/node", "v3");
		assertEquals("null -> v3", next());
		node.destroy();
	}

	@Test
	public void syncFailsFastWithoutServer() throws Exception {
		// Binding port 0 and closing the socket gives a port with, most likely, nothing listening.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		ZkClient unconnected = new ZkClient("localhost:" + socket.getLocalPort());
		ZkNode<String> node = new ZkNode<String>(unconnected, "/node", StringDeserializer.INSTANCE, true, false, true);
		long start = System.currentTimeMillis();
		try {
			node.sync(false);
			fail("synced without a server");
		} catch (DataException expected) {
			// The connect timeout arrives as the cause of a DataException.
			assertTrue(expected.getCause() instanceof ZkTimeoutException);
		}
		// The bound of one second is far below ZkClient's thirty-second TIMEOUT, which shows the
		// sync did not wait for a connection.
		assertTrue(System.currentTimeMillis() - start < 1000);
		unconnected.close();
	}

	@Test
	public void childrenListAndHearAddedChild() throws Exception {
		create("/parent", "");
		create("/parent/a", "");
		ZkChildren children = new ZkChildren(client, "/parent");
		children.sync(false);
		assertEquals(Arrays.asList("a"), children.getData());
		children.monitor(children.getData(), this::record);
		awaitJobs();
		create("/parent/b", "");
		assertEquals("[a] -> [a, b]", next());
		children.destroy();
	}

	@Test
	public void missingParentReadsEmptyUntilCreated() throws Exception {
		ZkChildren children = new ZkChildren(client, "/later");
		children.sync(false);
		// With /later missing, the list reads as empty instead of null.
		assertEquals(Collections.emptyList(), children.getData());
		children.monitor(children.getData(), this::record);
		awaitJobs();
		// Creating /later without children leaves the list empty, so the first event recorded is
		// the one that adds x.
		create("/later", "");
		create("/later/x", "");
		assertEquals("[] -> [x]", next());
		children.destroy();
	}

	@Test
	public void mapHearsChangedAddedAndRemovedChildren() throws Exception {
		create("/map", "");
		create("/map/a", "1");
		create("/map/b", "2");
		ZkMap<String> map = new ZkMap<String>(client, "/map", StringDeserializer.INSTANCE);
		map.sync(false);
		// Copied into a TreeMap so the string has a fixed key order.
		assertEquals("{a=1, b=2}", new TreeMap<String, String>(map.getData()).toString());
		map.monitor(map.getData(), this::record);
		awaitJobs();

		// A change to a child's data, with the child list unchanged, still reaches the map
		// listener.
		writer.setData("/map/a", bytes("3"), -1);
		assertEquals("{a=1, b=2} -> {a=3, b=2}", next());
		create("/map/c", "4");
		assertEquals("{a=3, b=2} -> {a=3, b=2, c=4}", next());
		writer.delete("/map/b", -1);
		assertEquals("{a=3, b=2, c=4} -> {a=3, c=4}", next());
		map.destroy();
	}

	@Test
	public void newSessionAfterExpiryReadsChangesMadeMeanwhile() throws Exception {
		create("/expiry", "before");
		ZkNode<String> node = new ZkNode<String>(client, "/expiry", StringDeserializer.INSTANCE);
		node.sync(false);
		node.monitor(node.getData(), this::record);
		awaitJobs();
		client.subscribeStateChanges(new IZkStateListener() {
			public void handleStateChanged(Watcher.Event.KeeperState state) throws Exception {
				// No session watches the node now, so only the new session's reread can see this.
				if (state == Watcher.Event.KeeperState.Expired) {
					writer.setData("/expiry", bytes("after"), -1);
				}
			}

			public void handleNewSession() {
				events.add("new session");
			}

			public void handleSessionEstablishmentError(Throwable error) {
			}
		});
		// Expires every session on the server except writer's, so the client's own session is
		// among them.
		for (ServerCnxn connection : zookeeper.factory.getConnections()) {
			if (connection.getSessionId() != writer.getSessionId()) {
				zookeeper.server.expire(connection.getSessionId());
			}
		}
		// handleNewSession runs on the event thread before the subscriptions are read again, so
		// this event comes first.
		assertEquals("new session", next());
		// The reread finds after, so the node reports the change it made without a watch.
		assertEquals("before -> after", next());
		assertTrue(client.isAlive());
		node.destroy();
	}

	private void record(Object oldData, Object newData) {
		// Maps are copied into TreeMaps so their keys print in sorted order whatever the source
		// map's order.
		if (newData instanceof Map) {
			oldData = new TreeMap<Object, Object>((Map<?, ?>) oldData);
			newData = new TreeMap<Object, Object>((Map<?, ?>) newData);
		}
		events.add(oldData + " -> " + newData);
	}

	private String next() throws InterruptedException {
		// Gives null after ten seconds without an event, which then fails the calling
		// assertEquals.
		return events.poll(10, TimeUnit.SECONDS);
	}

	/** Waits for the jobs queued so far, such as a monitor's registration. */
	private void awaitJobs() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The background executor has one thread and a FIFO queue, so this job runs only after
		// every job queued before it.
		client.addBackgroundJob("await", done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private static void create(String path, String value) throws Exception {
		writer.create(path, bytes(value), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
	}

	private static byte[] bytes(String value) throws Exception {
		return value.getBytes("UTF-8");
	}
}
