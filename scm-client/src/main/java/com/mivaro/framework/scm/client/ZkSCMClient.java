/*
 * Reads and writes configs through one ZkClient session, opened when the client is built. Each
 * read makes a new ZkSCMNode wrapping its own ZkNode cache on that shared session. Writes call
 * ZkClient directly with the value's UTF-8 bytes and turn its unchecked DataException or
 * ZkTimeoutException into the checked SCMException. The caller owns each node returned and must
 * destroy it; getSecureKey is the only read that destroys its node itself. destroy closes the
 * shared session, including under any nodes the caller still holds.
 */
package com.mivaro.framework.scm.client;

import com.mivaro.framework.zookeeper.StringDeserializer;
import com.mivaro.framework.zookeeper.ZkClient;
import com.mivaro.framework.zookeeper.ZkNode;
import com.mivaro.framework.zookeeper.exception.DataException;
import com.mivaro.framework.zookeeper.exception.ZkTimeoutException;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configs in ZooKeeper: a config is the node /scm/{group}/{code} holding its value in UTF-8. The
 * app's own configs have the app code as group, global configs the group global, and an app's
 * secure key is the node /scm/secure/{app}.
 */
public class ZkSCMClient implements SCMClient {
    private static Logger logger = LoggerFactory.getLogger(ZkSCMClient.class);
    private static final String GLOBAL_GROUP = "global";
    private static final String SECURE_GROUP = "secure";

    private final ZkClient client;
    private final String appCode;
    private final String environment;

    public ZkSCMClient(String zkServers, String appCode, String environment) {
        this.client = new ZkClient(zkServers);
        this.appCode = appCode;
        this.environment = environment;
    }

    public SCMNode getConfig(String code) {
        // With no default, a missing config reads as null.
        return readConfig(code, null);
    }

    public SCMNode readConfig(String code, String defaultValue) {
        SCMNode node = newNode(appCode, code, defaultValue);
        // A failed sync is logged, not thrown, so the caller still gets a node; until a sync
        // succeeds, reading it throws, as a ZkNode refuses reads before its first sync.
        try {
            node.sync();
        } catch (SCMException ex) {
            // ZkNode has queued a background sync that retries until it succeeds.
            logger.error("Sync of config " + code + " failed.", ex);
        }
        return node;
    }

    public SCMNode getGlobalConfig(String code) throws SCMException {
        SCMNode node = newNode(GLOBAL_GROUP, code, null);
        // Here a failed sync propagates to the caller, unlike in readConfig.
        node.sync();
        return node;
    }

    public String getSecureKey(String app) {
        SCMNode node = newNode(SECURE_GROUP, app, null);
        try {
            node.sync();
            // A missing key node reads as null, the default passed to newNode.
            return node.getValue();
        } catch (SCMException ex) {
            logger.error("Reading the secure key of " + app + " failed.", ex);
            return null;
        } finally {
            // The node is destroyed in every outcome, so the key is read once and never watched.
            node.destroy();
        }
    }

    public void createConfig(String group_code, String code, String value) throws SCMException {
        try {
            // ZkClient.create also makes /scm and /scm/{group} when they are missing, so a new
            // group needs no setup; an existing config node makes the call fail with SCMException.
            client.create(path(group_code, code), value.getBytes(StandardCharsets.UTF_8));
        } catch (DataException | ZkTimeoutException ex) {
            throw new SCMException(ex);
        }
    }

    public void updateConfig(String group_code, String code, String value) throws SCMException {
        try {
            // Version -1 overwrites any version; a missing node fails instead of being created.
            client.writeData(path(group_code, code), value.getBytes(StandardCharsets.UTF_8));
        } catch (DataException | ZkTimeoutException ex) {
            throw new SCMException(ex);
        }
    }

    public void deleteConfig(String group_code, String code) throws SCMException {
        try {
            // Version -1 deletes any version; a missing node, or one with children, fails with
            // SCMException.
            client.delete(path(group_code, code));
        } catch (DataException | ZkTimeoutException ex) {
            throw new SCMException(ex);
        }
    }

    public String getAppCode() {
        return appCode;
    }

    public Environment getEnvironment() {
        // Only the exact string PRD counts as production; null, prd or any other value gives
        // NOT_PRD.
        return "PRD".equals(environment) ? Environment.PRD : Environment.NOT_PRD;
    }

    public void destroy() {
        client.close();
    }

    private SCMNode newNode(String group, String code, String defaultValue) {
        // Each call builds a new ZkNode on the shared session, so two nodes for the same path keep
        // separate caches.
        ZkNode<String> node = new ZkNode<String>(client, path(group, code), StringDeserializer.INSTANCE, true, true);
        return new ZkSCMNode(code, node, defaultValue);
    }

    private static String path(String group, String code) {
        // For example, group global and code region give /scm/global/region.
        return "/scm/" + group + "/" + code;
    }
}
