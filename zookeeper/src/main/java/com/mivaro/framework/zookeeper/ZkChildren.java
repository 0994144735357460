/*
 * Keeps a local list of a ZooKeeper node's child names and tells registered listeners when that
 * set changes. sync subscribes this object to child changes, and the client returns the first
 * list. Later handleChildChange calls swap the list under the lock and notify listeners after
 * releasing it. A failed sync still throws to the caller, and a background job retries it with no
 * time limit.
 */
package com.mivaro.framework.zookeeper;

import com.mivaro.framework.zookeeper.exception.DataException;
import com.mivaro.framework.zookeeper.exception.ZkTimeoutException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkChildren implements DataCache<List<String>>, IZkChildListener {
    private static Logger logger = LoggerFactory.getLogger(ZkChildren.class);
    private ZkClient client;
    private final String nodePath;
    /**
     * The list is swapped as a whole on each update, and volatile lets getData and monitor jobs
     * see the latest list without the lock.
     */
    private volatile List<String> children = new ArrayList<String>();
    private List<DataListener<List<String>>> dataListeners = new CopyOnWriteArrayList<DataListener<List<String>>>();
    /**
     * This becomes true after the first successful subscription, and nothing in this class resets
     * it.
     */
    private AtomicBoolean synced = new AtomicBoolean(false);
    private boolean throwExceptionWhenGetDataIfNotSynced = false;
    private boolean permitSyncFastFailIfZKNotAlive = false;
    private Lock lock = new ReentrantLock();

    public ZkChildren(ZkClient zkClient, String nodePath) {
        this(zkClient, nodePath, false, false);
    }

    public ZkChildren(ZkClient zkClient, String nodePath, boolean throwExceptionWhenGetDataIfNotSynced) {
        this(zkClient, nodePath, throwExceptionWhenGetDataIfNotSynced, false);
    }

    /**
     * A null client or a blank path such as "  " is rejected; the path is stored untrimmed.
     */
    public ZkChildren(ZkClient zkClient, String nodePath, boolean throwExceptionWhenGetDataIfNotSynced,
            boolean permitSyncFastFailIfZKNotAlive) {
        if (zkClient == null) {
            throw new IllegalArgumentException();
        }
        if (nodePath == null || "".equals(nodePath.trim())) {
            throw new IllegalArgumentException();
        }
        this.client = zkClient;
        this.nodePath = nodePath;
        this.throwExceptionWhenGetDataIfNotSynced = throwExceptionWhenGetDataIfNotSynced;
        this.permitSyncFastFailIfZKNotAlive = permitSyncFastFailIfZKNotAlive;
    }

    /**
     * The old and new lists are taken under the lock, but listeners run after it is released, so a
     * slow listener does not block sync.
     */
    public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
        List<String> oldData, newData;
        lock.lock();
        try {
            oldData = updateData(currentChilds);
            newData = children;
        } finally {
            lock.unlock();
        }
        notifyListeners(newData, oldData);
    }

    /**
     * This unsubscribes, then drops the list, client and listeners; getData returns null
     * afterwards.
     */
    public void destroy() {
        this.client.unsubscribeChildChanges(nodePath, this);
        if (this.children != null) {
            this.children.clear();
            children = null;
        }
        this.client = null;
        this.dataListeners.clear();
    }

    public List<String> getData() {
        // Before the first sync this returns the initial empty list, unless the strict flag makes
        // it throw.
        if (!synced.get() && throwExceptionWhenGetDataIfNotSynced) {
            throw new DataException("Sync not complete yet.");
        }
        return _getData();
    }

    protected List<String> _getData() {
        return children;
    }

    private void _sync(boolean retryUntilSuccess) {
        lock.lock();
        try {
            // Fast failure needs all three: a bounded attempt, the permit flag, and a client that
            // is not alive.
            if (!retryUntilSuccess && !client.isAlive() && permitSyncFastFailIfZKNotAlive) {
                throw new ZkTimeoutException("ZKClient is not alive,sync fast fail.");
            }
            // Once synced, later calls return without contacting the client.
            if (!synced.get()) {
                long timeout = retryUntilSuccess ? ZkClient.FOREVER : ZkClient.TIMEOUT;
                List<String> data = client.subscribeChildChanges(nodePath, this,
                        timeout);
                // A null result is stored as an empty list, so readers get an empty list rather
                // than null.
                if (data == null) {
                    data = new ArrayList<String>();
                }
                children = data;
                synced.set(true);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Any failure, including fast failure, queues a retry-forever sync and still throws. Repeated
     * failures queue repeated jobs, but each one returns early once synced is true.
     */
    public void sync(boolean retryUntilSuccess) throws DataException {
        try {
            _sync(retryUntilSuccess);
        } catch (Exception ex) {
            Runnable task = new Runnable() {
                public void run() {
                    _sync(true);
                }
            };
            client.addBackgroundJob("Sync operation", task);
            throw new DataException(ex);
        }
    }

    /**
     * The background job compares currentExpectData with the list as it is when the job runs. It
     * calls the listener if they differ, or always when notifyListenerIgnoreEquals is set. It logs
     * listener errors, then registers the listener once.
     */
    public void monitor(final List<String> currentExpectData, final DataListener<List<String>> dataListener,
            final boolean notifyListenerIgnoreEquals) {
        Runnable task = new Runnable() {
            public void run() {
                try {
                    List<String> newData = children;
                    if (notifyListenerIgnoreEquals || !_equals(currentExpectData, newData)) {
                        dataListener.dataChanged(currentExpectData, newData);
                    }
                } catch (Exception ex) {
                    logger.error("Exception", ex);
                }
                if (!dataListeners.contains(dataListener)) {
                    dataListeners.add(dataListener);
                }
            }
        };
        client.addBackgroundJob("Monitor operation", task);
    }

    public void monitor(final List<String> currentExpectData, final DataListener<List<String>> dataListener) {
        monitor(currentExpectData, dataListener, false);
    }

    /**
     * The comparison ignores order by sorting copies, so [b, a] equals [a, b]. Null and an empty
     * list are unequal.
     */
    protected boolean _equals(List<String> one, List<String> two) {
        if (one == null && two == null) {
            return true;
        } else if (one != null && two != null && one.size() == two.size()) {
            one = new ArrayList<String>(one);
            two = new ArrayList<String>(two);
            Collections.sort(one);
            Collections.sort(two);
            return one.equals(two);
        } else {
            return false;
        }
    }

    private List<String> updateData(List<String> newData) {
        List<String> oldData = children;
        if (newData == null) {
            newData = new ArrayList<String>();
        }
        children = newData;
        return oldData;
    }

    /**
     * Nothing fires when only the order changed, for example [a, b] to [b, a]. One listener's
     * exception is logged and does not stop the others.
     */
    private void notifyListeners(List<String> newData, List<String> oldData) {
        if (dataListeners.isEmpty() || _equals(oldData, newData)) {
            return;
        }
        for (DataListener<List<String>> listener : dataListeners) {
            try {
                listener.dataChanged(oldData, newData);
            } catch (Exception ex) {
                logger.error("Exception", ex);
            }
        }
    }
}
