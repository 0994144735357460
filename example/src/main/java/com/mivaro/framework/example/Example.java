/*
 * Runs through the framework's public calls against one ZooKeeper server and prints what each
 * returns. It first prints a Pagination's page count and first row. Then, through one SCMClient,
 * it clears leftover configs, creates fresh ones and reads them back: the app's own, a missing one
 * with a default, a global one and a secure key. Next it monitors one config and waits for its
 * listener to hear an update. It then watches the app's config node with a ZkMap and a ZkChildren
 * on a second ZkClient, and finally destroys or closes every node, cache and client it made.
 */
package com.mivaro.framework.example;

import com.mivaro.framework.dal.pagination.Pagination;
import com.mivaro.framework.scm.client.SCMClient;
import com.mivaro.framework.scm.client.SCMException;
import com.mivaro.framework.scm.client.SCMNode;
import com.mivaro.framework.scm.client.ZkSCMClient;
import com.mivaro.framework.zookeeper.StringDeserializer;
import com.mivaro.framework.zookeeper.ZkChildren;
import com.mivaro.framework.zookeeper.ZkClient;
import com.mivaro.framework.zookeeper.ZkMap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Uses the framework as its users do, against the ZooKeeper server given as the first argument
 * (default localhost:2181), and prints what each step returns.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String servers = args.length > 0 ? args[0] : "localhost:2181";

        Pagination page = new Pagination(20, 3);
        page.setTotalRows(45);
        // Page size 20 and page 3: 45 rows round up to 3 pages, and page 3 begins at row 40 after
        // two full pages of 20, as PaginationTest asserts.
        System.out.println("45 rows at 20 a page: " + page.getPageCount() + " pages, page 3 starts at row "
                + page.getFirstRowIndex());

        // App code demo and environment PRD, so the app's own configs live under /scm/demo, the
        // node the ZkMap and ZkChildren below watch.
        SCMClient scm = new ZkSCMClient(servers, "demo", "PRD");
        // Configs of an earlier run go first, so the example runs again.
        String[][] configs = { { "demo", "color" }, { "demo", "size" }, { "demo", "added" }, { "global", "region" },
                { "secure", "demo" } };
        for (String[] config : configs) {
            // Each delete is caught on its own, so one absent config does not stop the rest from
            // being removed.
            try {
                scm.deleteConfig(config[0], config[1]);
            } catch (SCMException ex) {
                // not there
            }
        }
        scm.createConfig("demo", "color", "red");
        scm.createConfig("demo", "size", "10");
        scm.createConfig("global", "region", "east");
        // The secure key of app demo is the node /scm/secure/demo.
        scm.createConfig("secure", "demo", "demo-key");

        SCMNode color = scm.getConfig("color");
        SCMNode size = scm.getConfig("size");
        // Nothing exists at /scm/demo/missing, so getValue returns the default, fallback.
        SCMNode missing = scm.readConfig("missing", "fallback");
        // Reads /scm/global/region; unlike getConfig, a failed sync here throws SCMException.
        SCMNode region = scm.getGlobalConfig("region");
        System.out.println("getConfig(color): " + color.getValue() + ", getConfig(size): " + size.getValue());
        System.out.println("readConfig(missing, fallback): " + missing.getValue());
        System.out.println("getGlobalConfig(region): " + region.getValue());
        // getSecureKey reads once through a node it destroys itself, so there is nothing here to
        // destroy later.
        System.out.println("getSecureKey(demo): " + scm.getSecureKey("demo"));
        System.out.println("getAppCode: " + scm.getAppCode() + ", getEnvironment: " + scm.getEnvironment());

        final CountDownLatch heard = new CountDownLatch(1);
        // The listener gets the config code and the new value, or the default when the node is
        // gone; the latch lets main wait for the first call.
        color.monitor("color", (code, value) -> {
            System.out.println("listener: " + code + " = " + value);
            heard.countDown();
        });
        scm.updateConfig("demo", "color", "blue");
        // The result of await is ignored, so after ten seconds without an event the run simply
        // goes on.
        heard.await(10, TimeUnit.SECONDS);

        scm.deleteConfig("demo", "size");
        // size has no default, so after the delete its value prints as null.
        SCMNode sizeAgain = scm.getConfig("size");
        System.out.println("after deleteConfig(size), getConfig(size): " + sizeAgain.getValue());

        // A second session beside the one inside scm; scm.destroy closes only its own, so this one
        // is closed separately below.
        ZkClient zkClient = new ZkClient(servers);
        ZkMap<String> map = new ZkMap<String>(zkClient, "/scm/demo", StringDeserializer.INSTANCE);
        ZkChildren children = new ZkChildren(zkClient, "/scm/demo");
        map.sync(false);
        children.sync(false);
        System.out.println("ZkMap /scm/demo: " + map.getData() + ", ZkChildren /scm/demo: " + children.getData());
        // A count of two, for one call from each cache when the new config appears under
        // /scm/demo.
        final CountDownLatch added = new CountDownLatch(2);
        map.monitor(map.getData(), (oldMap, newMap) -> {
            System.out.println("ZkMap listener: " + oldMap + " -> " + newMap);
            added.countDown();
        });
        children.monitor(children.getData(), (oldChildren, newChildren) -> {
            System.out.println("ZkChildren listener: " + oldChildren + " -> " + newChildren);
            added.countDown();
        });
        // Creating /scm/demo/added changes both the child list and the map of /scm/demo.
        scm.createConfig("demo", "added", "yes");
        added.await(10, TimeUnit.SECONDS);

        map.destroy();
        children.destroy();
        zkClient.close();
        for (SCMNode node : new SCMNode[] { color, size, missing, region, sizeAgain }) {
            node.destroy();
        }
        scm.destroy();
    }
}
