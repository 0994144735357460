/*
 * Caches the deserialized data of one ZooKeeper node and keeps it current through data-change and
 * delete callbacks. sync subscribes once and stores the initial bytes and whether the node exists.
 * After that, handleDataChange and handleDataDeleted swap the cached value under a lock, then
 * notify listeners with the old and new values when these differ. monitor registers listeners
 * through a client background job, first reporting any difference from the caller's expected
 * value, and a failed sync can schedule a background retry that waits without a timeout.
 */
package com.mivaro.framework.zookeeper;

import com.mivaro.framework.zookeeper.exception.DataException;
import com.mivaro.framework.zookeeper.exception.ZkTimeoutException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkNode<T> implements DataCache<T>, IZkDataListener {

	private static Logger logger = LoggerFactory.getLogger(ZkNode.class);

	private ZkClient client;
	private String nodePath;
	// 用于把节点的字节数据反序列化成对象
	private Deserializer<T> deserializer;
	/**
	 * volatile so getData and monitor jobs read the latest value without taking the lock.
	 */
	private volatile T nodeData;
	private List<DataListener<T>> dataListeners = new CopyOnWriteArrayList<DataListener<T>>();

	private AtomicBoolean synced = new AtomicBoolean(false);
	// node znode不存在时是否触发watcher zk监听
	private boolean watchIfNoNodeExisted = true;

	// getData时当synced为false的优雅处理策略:true时抛异常,false时不抛异常
	private boolean throwExceptionWhenGetDataIfNotSynced = false;
	/**
	 * Whether the node exists: set from the subscribe result, set true on each data change and
	 * false on delete.
	 */
	private AtomicBoolean existed = new AtomicBoolean(false);

	// 决定了synced快速失败策略的实施:如果client不alive是否快速失败
	private boolean permitSyncFastFailIfZKNotAlive = false;

	private Lock lock = new ReentrantLock();

	public ZkNode(ZkClient zkClient, String nodePath, Deserializer<T> deserializer) {
		this(zkClient, nodePath, deserializer, true);
	}

	public ZkNode(ZkClient zkClient, String nodePath, Deserializer<T> deserializer, boolean watchIfNoNodeExisted) {
		this(zkClient, nodePath, deserializer, watchIfNoNodeExisted, false);
	}

	public ZkNode(ZkClient zkClient, String nodePath, Deserializer<T> deserializer, boolean watchIfNoNodeExisted,
			boolean throwExceptionWhenGetDataIfNotSynced) {
		this(zkClient, nodePath, deserializer, watchIfNoNodeExisted, throwExceptionWhenGetDataIfNotSynced, false);
	}

	public ZkNode(ZkClient zkClient, String nodePath, Deserializer<T> deserializer, boolean watchIfNoNodeExisted,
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
		this.watchIfNoNodeExisted = watchIfNoNodeExisted;
		this.throwExceptionWhenGetDataIfNotSynced = throwExceptionWhenGetDataIfNotSynced;
		this.permitSyncFastFailIfZKNotAlive = permitSyncFastFailIfZKNotAlive;
	}

	public void handleDataChange(String dataPath, byte[] data) throws Exception {
		T oldData, newData;
		lock.lock();
		try {
			existed.set(true);
			// Null bytes give a null value, yet existed has already been set true.
			newData = (data == null ? null : deserializer.deserialize(data));
			oldData = updateData(newData);
		} finally {
			lock.unlock();
		}
		// Listeners run after the lock is released; the arguments here are new then old, while
		// each listener receives old then new.
		notifyListeners(newData, oldData);
	}

	public void handleDataDeleted(String dataPath) throws Exception {
		T oldData;
		lock.lock();
		try {
			existed.set(false);
			// The cached value becomes null, so listeners fire only if it was non-null before.
			oldData = updateData(null);
		} finally {
			lock.unlock();
		}
		notifyListeners(null, oldData);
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
				// The result carries both the bytes and whether the node exists; null data leaves
				// the cache null.
				ZkClient.ReadResult result = client.subscribeDataChanges(nodePath, this, watchIfNoNodeExisted, timeout);
				existed.set(result.existed);
				nodeData = (result.data == null ? null : deserializer.deserialize(result.data));
				synced.set(true);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void sync(boolean retryUntilSuccess) throws DataException {
		sync(retryUntilSuccess, true);
	}

	/**
	 * With addBackgroundIfFail false, as ZkMap passes, a failure only throws; otherwise a
	 * background _sync(true) keeps trying with no timeout.
	 */
	protected void sync(final boolean retryUntilSuccess, final boolean addBackgroundIfFail) throws DataException {
		try {
			_sync(retryUntilSuccess);
		} catch (Exception ex) {
			if (addBackgroundIfFail) {
				// 同步失败时加入后台任务,持续重试直到成功
				Runnable job = new Runnable() {
					@Override
					public void run() {
						_sync(true);
					}
				};
				client.addBackgroundJob("Sync operation", job);
			}
			throw new DataException(ex);
		}
	}

	@Override
	public T getData() {
		// With the default false flag, an unsynced node returns null instead of throwing.
		if (!synced.get() && throwExceptionWhenGetDataIfNotSynced) {
			throw new DataException("Sync not complete yet.");
		}
		return _getData();
	}

	protected T _getData() {
		return nodeData;
	}

	/**
	 * @return 节点是否存在
	 */
	public boolean existed() {
		return existed.get();
	}

	/**
	 * Runs in a client background job: it reports any difference between the expected and cached
	 * value, then adds the listener once, checked with contains.
	 */
	public void monitor(final T currentExpectData, final DataListener<T> dataListener,
			final boolean notifyListenerIgnoreEquals) {
		Runnable job = new Runnable() {
			@Override
			public void run() {
				try {
					T newData = nodeData;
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
		client.addBackgroundJob("Monitor operation", job);
	}

	@Override
	public void monitor(final T currentExpectData, final DataListener<T> dataListener) {
		monitor(currentExpectData, dataListener, false);
	}

	/**
	 * Null-aware equality: two nulls are equal, otherwise data1.equals(data2) decides.
	 */
	protected boolean _equals(T data1, T data2) {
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

	@Override
	public void destroy() {
		// Unsubscribes first, then drops the cached value, the references and every listener, so
		// getData afterwards returns null.
		client.unsubscribeDataChanges(nodePath, this);
		nodeData = null;
		client = null;
		deserializer = null;
		dataListeners.clear();
	}

	private T updateData(T newData) {
		// Returns the previous value for notification; both callers hold the lock, so the read and
		// write cannot interleave with another update.
		T oldData = this.nodeData;
		this.nodeData = newData;
		return oldData;
	}

	private void notifyListeners(T newData, T oldData) {
		// No listener is called when the list is empty or old equals new by _equals, as when
		// rewritten bytes deserialize to an equal object.
		if (!dataListeners.isEmpty() && !_equals(oldData, newData)) {
			for (DataListener<T> listener : dataListeners) {
				try {
					listener.dataChanged(oldData, newData);
				} catch (Exception ex) {
					logger.error("Exception", ex);
				}
			}
		}
	}

}
