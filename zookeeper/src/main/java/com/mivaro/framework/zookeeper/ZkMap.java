/*
 * Keeps an in-memory map that mirrors the children of one ZooKeeper path, keyed by child name,
 * with each value read and kept current by its own ZkNode. sync subscribes to child changes and
 * builds a ZkNode for each child, and handleChildChange then adds and removes ZkNodes as the child
 * list changes. A change to the child set or to any child's data becomes a whole-map old/new pair,
 * which goes to the registered map listeners when the two differ. One lock serializes sync, child
 * events and destroy, while reads go straight to the concurrent node map.
 */
package com.mivaro.framework.zookeeper;

import com.mivaro.framework.zookeeper.exception.DataException;
import com.mivaro.framework.zookeeper.exception.ZkTimeoutException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkMap<V> implements DataCache<Map<String, V>>, IZkChildListener {

	private static Logger logger = LoggerFactory.getLogger(ZkMap.class);

	private ZkClient client;
	private final String nodePath;
	// 传给每个子节点ZkNode,用于反序列化子节点数据
	private Deserializer<V> deserializer;
	/**
	 * Maps each child name to its ZkNode; a key appears only after that child's sync succeeded,
	 * because addNode puts it last.
	 */
	private final ConcurrentMap<String, ZkNode<V>> nodes = new ConcurrentHashMap<String, ZkNode<V>>();
	/**
	 * Listeners for whole-map changes; copy-on-write, so fireListeners can iterate while monitor
	 * jobs add to the list.
	 */
	private final List<DataListener<Map<String, V>>> mapDataListeners = new CopyOnWriteArrayList<DataListener<Map<String, V>>>();
	/**
	 * Set once the first subscription finishes and never cleared, so later sync calls do not
	 * subscribe again.
	 */
	private AtomicBoolean synced = new AtomicBoolean(false);

	// getData时当synced为false的优雅处理策略:true时抛异常,false时不抛异常
	private boolean throwExceptionWhenGetDataIfNotSynced = false;

	// 决定了synced快速失败策略的实施:如果client不alive是否快速失败
	private boolean permitSyncFastFailIfZKNotAlive = false;

	/**
	 * Serializes child events, sync and destroy, so the nodes map is rebuilt by only one thread at
	 * a time.
	 */
	private Lock lock = new ReentrantLock();

	public ZkMap(ZkClient zkClient, String nodePath, Deserializer<V> deserializer) {
		this(zkClient, nodePath, deserializer, false, false);
	}

	public ZkMap(ZkClient zkClient, String nodePath, Deserializer<V> deserializer,
			boolean throwExceptionWhenGetDataIfNotSynced) {
		this(zkClient, nodePath, deserializer, throwExceptionWhenGetDataIfNotSynced, false);
	}

	public ZkMap(ZkClient zkClient, String nodePath, Deserializer<V> deserializer,
			boolean throwExceptionWhenGetDataIfNotSynced, boolean permitSyncFastFailIfZKNotAlive) {
		if (zkClient == null) {
			throw new IllegalArgumentException();
		}
		if (nodePath == null || "".equals(nodePath.trim())) {
			throw new IllegalArgumentException();
		}
		if (deserializer == null) {
			throw new IllegalArgumentException();
		}
		this.client = zkClient;
		this.nodePath = nodePath;
		this.deserializer = deserializer;
		this.throwExceptionWhenGetDataIfNotSynced = throwExceptionWhenGetDataIfNotSynced;
		this.permitSyncFastFailIfZKNotAlive = permitSyncFastFailIfZKNotAlive;
	}

	@Override
	public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
		// The map is snapshotted before and after the update under the lock, and listeners get
		// that pair after the lock is released.
		Map<String, V> oldData, newData;
		lock.lock();
		try {
			oldData = _getData();

			if (currentChilds == null) {
				currentChilds = Collections.<String> emptyList();
			}
			// 移除已不存在的子节点,ZkNode的watcher只监听dataChange和deleted事件
			Collection<String> removedChildren = new HashSet<String>(nodes.keySet());
			// These are children still tracked but missing from the new list; tracked {a,b,c} and
			// current [b,c,d] leave {a} to remove, and d is added below.
			removedChildren.removeAll(currentChilds);
			for (String child : removedChildren) {
				removeNode(child);
			}

			for (String child : currentChilds) {
				// A child that fails to sync is logged and skipped so the rest still load; passing
				// true makes its sync wait with no timeout.
				try {
					addNode(child, true);
				} catch (DataException ex) {
					logger.error("addNode fail.", ex);
				}
			}

			newData = _getData();
		} finally {
			lock.unlock();
		}
		fireListeners(oldData, newData);

	}

	private void fireListeners(Map<String, V> oldData, Map<String, V> newData) {
		// Nothing fires when no listener is registered or the two snapshots are equal by
		// Map.equals, so an update that leaves every value the same stays silent.
		if (!mapDataListeners.isEmpty() && !_equals(oldData, newData)) {
			for (DataListener<Map<String, V>> listener : mapDataListeners) {
				try {
					listener.dataChanged(oldData, newData);
				} catch (Exception ex) {
					logger.error("Exception", ex);
				}
			}
		}
	}

	@Override
	public void destroy() {
		// Waits for a child event or sync that is adding nodes, so cleanNodes sees them all.
		lock.lock();
		try {
			// Unsubscribing before cleaning means no later child event puts nodes back.
			client.unsubscribeChildChanges(nodePath, this);
			cleanNodes();
			client = null;
			deserializer = null;
		} finally {
			lock.unlock();
		}
		// Listeners are cleared after unlocking; a fireListeners call already past its empty check
		// still iterates its copy-on-write snapshot.
		mapDataListeners.clear();
	}

	@Override
	public Map<String, V> getData() {
		// With the default false flag, an unsynced map returns whatever has loaded so far,
		// possibly empty, instead of throwing.
		if (!synced.get() && throwExceptionWhenGetDataIfNotSynced) {
			throw new DataException("Sync not complete yet.");
		}
		return _getData();
	}

	/**
	 * Builds a new HashMap on each call, so callers get a snapshot; children whose ZkNode value is
	 * null are left out rather than mapped to null.
	 */
	protected Map<String, V> _getData() {
		Map<String, V> result = new HashMap<String, V>();
		for (Map.Entry<String, ZkNode<V>> entry : nodes.entrySet()) {
			V value = entry.getValue()._getData();
			if (value != null) {
				result.put(entry.getKey(), value);
			}
		}
		return result;
	}

	private void _sync(boolean untilSuccess) {
		lock.lock();
		try {
			// ZK Client层面的Fail Fast策略
			if (!untilSuccess && !client.isAlive() && permitSyncFastFailIfZKNotAlive) {
				throw new ZkTimeoutException("ZKClient is not alive,sync fast fail.");
			}
			if (!synced.get()) {
				long timeout = untilSuccess ? ZkClient.FOREVER : ZkClient.TIMEOUT;
				List<String> data = client.subscribeChildChanges(nodePath, this, timeout);
				// A null child list touches no nodes, yet the map is still marked synced.
				if (data != null) {
					Collection<String> removedChildren = new HashSet<String>(nodes.keySet());
					removedChildren.removeAll(data);
					for (String child : removedChildren) {
						removeNode(child);
					}

					for (String child : data) {
						// The same untilSuccess flag bounds each child's sync; a child failure
						// propagates before synced is set, so a later call subscribes again while
						// the children already added stay.
						addNode(child, untilSuccess);
					}
				}
				synced.set(true);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void sync(final boolean retryUntilSuccess) throws DataException {
		// Any failure schedules a background _sync(true), which waits without a timeout, and the
		// caller still gets a DataException wrapping the cause.
		try {
			_sync(retryUntilSuccess);
		} catch (Exception ex) {
			Runnable job = new Runnable() {
				@Override
				public void run() {
					_sync(true);
				}
			};
			client.addBackgroundJob("Sync operation", job);
			throw new DataException(ex);
		}
	}

	/**
	 * Runs as a client background job: it tells the listener if the current snapshot differs from
	 * the caller's expected map, then registers the listener; contains keeps the same listener
	 * from being added twice.
	 */
	public void monitor(final Map<String, V> currentExpectData, final DataListener<Map<String, V>> dataListener,
			final boolean notifyListenerIgnoreEquals) {
		Runnable job = new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, V> newData = _getData();
					if (notifyListenerIgnoreEquals || !_equals(currentExpectData, newData)) {
						dataListener.dataChanged(currentExpectData, newData);
					}
				} catch (Exception ex) {
					logger.error("Exception", ex);
				}
				if (!mapDataListeners.contains(dataListener)) {
					mapDataListeners.add(dataListener);
				}
			}
		};
		client.addBackgroundJob("Monitor operation", job);
	}

	@Override
	public void monitor(final Map<String, V> currentExpectData, final DataListener<Map<String, V>> dataListener) {
		monitor(currentExpectData, dataListener, false);
	}

	/**
	 * Null-aware equality: two nulls are equal, otherwise data1.equals(data2) decides.
	 */
	protected boolean _equals(Object data1, Object data2) {
		if (data1 == null) {
			if (data2 != null) {
				return false;
			}
		} else {
			if (!data1.equals(data2)) {
				return false;
			}
		}
		return true;
	}

	private void addNode(final String key, boolean untilSuccess) {
		// A key already tracked is left as is, so repeated child events neither replace nor resync
		// existing nodes.
		if (!nodes.containsKey(key)) {
			// Children are built with watchIfNoNodeExisted false and no exception on unsynced
			// reads, and they share this map's fast-fail setting.
			ZkNode<V> node = new ZkNode<V>(client, makePath(key), deserializer, false, false,
					permitSyncFastFailIfZKNotAlive);
			try {
				// Passing false turns off the child's own background retry; on failure the node is
				// destroyed and the exception goes back to the caller.
				node.sync(untilSuccess, false);
				// Turns a single value change into a map change: newMap is the current snapshot,
				// and oldMap is a copy with the key set back to oldData, or removed when oldData
				// was null; after b changes from 2 to 3, {a:1,b:3} gives oldMap {a:1,b:2}.
				node.monitor(node._getData(), new DataListener<V>() {
					@Override
					public void dataChanged(V oldData, V newData) {
						Map<String, V> newMap = _getData();
						Map<String, V> oldMap = new HashMap<String, V>(newMap);
						if (oldData != null) {
							oldMap.put(key, oldData);
						} else {
							oldMap.remove(key);
						}
						fireListeners(oldMap, newMap);
					}
				});
				// The node is stored only after its sync and the scheduling of its monitor, so
				// _getData never sees a child that has not synced.
				nodes.put(key, node);
			} catch (DataException ex) {
				node.destroy();
				throw ex;
			}
		}
	}

	private String makePath(String child) {
		// Appends the child name to the parent path, so /cfg and a give /cfg/a.
		return nodePath + "/" + child;
	}

	private void removeNode(String key) {
		// Removal from the map comes first, so a null result means the key is already gone and
		// nothing is destroyed twice.
		ZkNode<V> child = nodes.remove(key);
		if (child != null) {
			child.destroy();
			logger.info("Child " + key + " has been removed from map " + nodePath);
		}
	}

	private void cleanNodes() {
		// The keys are copied before iterating, and a failing removal is only logged, so the
		// remaining nodes are still destroyed.
		Set<String> keySet = new HashSet<String>(nodes.keySet());
		for (String key : keySet) {
			try {
				removeNode(key);
			} catch (Exception ex) {
				logger.error("removeNode fail.", ex);
			}
		}
	}

}
