/*
 * Runs ZkSCMClient against one in-process ZooKeeper server shared by all tests, with a fresh
 * client for app shop in environment PRD for each test. The tests cover a config's life under a
 * listener, defaults, global configs, secure keys, the environment mapping, and the SCMException
 * raised when ZooKeeper refuses a create or update. The server's data outlives each test, so each
 * test uses config names of its own.
 */
package com.mivaro.framework.scm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.mivaro.framework.zookeeper.ZkTestServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZkSCMClientTest {
    private static ZkTestServer zookeeper;
    private SCMClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        zookeeper = new ZkTestServer();
    }

    @AfterClass
    public static void stopServer() {
        zookeeper.stop();
    }

    @Before
    public void connect() {
        client = new ZkSCMClient(zookeeper.connect, "shop", "PRD");
    }

    @After
    public void close() {
        client.destroy();
    }

    @Test
    public void configIsCreatedReadWatchedAndDeleted() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        // Creates /scm/shop/timeout, making its parents on the way.
        client.createConfig("shop", "timeout", "30");
        SCMNode node = client.getConfig("timeout");
        assertEquals("30", node.getValue());
        // Registered while the node holds 30, so the first event is the update to 60.
        node.monitor("timeout", (code, value) -> events.add(code + "=" + value));

        client.updateConfig("shop", "timeout", "60");
        assertEquals("timeout=60", events.poll(10, TimeUnit.SECONDS));
        client.deleteConfig("shop", "timeout");
        // A deletion arrives as the default, and getConfig gives null as default, so the listener
        // sees timeout=null.
        assertEquals("timeout=null", events.poll(10, TimeUnit.SECONDS));
        assertNull(node.getValue());
        node.destroy();
    }

    @Test
    public void readsDefaultGlobalConfigSecureKeyAndEnvironment() throws Exception {
        // Nothing exists at /scm/shop/missing, so the default comes back.
        assertEquals("fallback", client.readConfig("missing", "fallback").getValue());
        client.createConfig("global", "region", "east");
        assertEquals("east", client.getGlobalConfig("region").getValue());
        client.createConfig("secure", "shop", "key");
        assertEquals("key", client.getSecureKey("shop"));
        // With no /scm/secure/other node, the read returns the null default instead of throwing.
        assertNull(client.getSecureKey("other"));

        assertEquals(SCMClient.Environment.PRD, client.getEnvironment());
        // Any environment other than PRD maps to NOT_PRD.
        SCMClient test = new ZkSCMClient(zookeeper.connect, "shop", "TEST");
        assertEquals(SCMClient.Environment.NOT_PRD, test.getEnvironment());
        test.destroy();
    }

    @Test
    public void writesThatZooKeeperRefusesThrow() throws Exception {
        client.createConfig("shop", "once", "1");
        try {
            // The node exists already, so ZooKeeper refuses the create and it surfaces as
            // SCMException.
            client.createConfig("shop", "once", "2");
            fail("created twice");
        } catch (SCMException expected) {
        }
        try {
            // setData on a missing node fails; an update never creates the node.
            client.updateConfig("shop", "never", "1");
            fail("updated a missing config");
        } catch (SCMException expected) {
        }
    }
}
