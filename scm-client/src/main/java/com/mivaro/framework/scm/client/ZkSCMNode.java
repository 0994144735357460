/*
 * Adapts a ZkNode of strings to the config interface. Reads go through the node's cache with null
 * replaced by the default, and the node's unchecked DataException becomes SCMException. monitor
 * passes the value the node holds now as the expectation, so the listener hears changes from that
 * value on. Each change is reported under the given key, with the default applied.
 */
package com.mivaro.framework.scm.client;

import com.mivaro.framework.zookeeper.DataListener;
import com.mivaro.framework.zookeeper.ZkNode;
import com.mivaro.framework.zookeeper.exception.DataException;

/**
 * One config over its ZkNode; a missing value reads as the default.
 */
public class ZkSCMNode implements SCMNode {
    private final String code;
    private final ZkNode<String> node;
    private final String defaultValue;

    public ZkSCMNode(String code, ZkNode<String> node, String defaultValue) {
        this.code = code;
        this.node = node;
        this.defaultValue = defaultValue;
    }

    public String getValue() throws SCMException {
        try {
            return orDefault(node.getData());
        } catch (DataException ex) {
            throw new SCMException(ex);
        }
    }

    public void sync() throws SCMException {
        try {
            node.sync(false);
        } catch (DataException ex) {
            throw new SCMException(ex);
        }
    }

    @Deprecated
    public void monitor(SCMListener listener) {
        // Reports changes under this node's own code.
        monitor(code, listener);
    }

    public void monitor(final String key, final SCMListener listener) {
        String current;
        try {
            current = node.getData();
        } catch (DataException ex) {
            // Not synced yet, so nothing is held; the monitor runs after the queued background sync.
            current = null;
        }
        node.monitor(current, new DataListener<String>() {
            public void dataChanged(String oldData, String newData) {
                // A deleted node reaches the listener as the default, which is null only when the
                // default is null.
                listener.execute(key, orDefault(newData));
            }
        });
    }

    public void destroy() {
        node.destroy();
    }

    private String orDefault(String value) {
        return value == null ? defaultValue : value;
    }
}
