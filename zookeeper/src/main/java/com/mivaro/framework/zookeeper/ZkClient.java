package com.mivaro.framework.zookeeper;

import com.mivaro.framework.zookeeper.exception.DataException;
import com.mivaro.framework.zookeeper.exception.ZkTimeoutException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one ZooKeeper session, opens a new one when it expires, and hands watch events to the
 * subscribed listeners. Listener callbacks and background jobs each run on a thread of this
 * client, never on ZooKeeper's event thread, which must stay free to deliver the state events
 * that callers wait for.
 */
public class ZkClient implements Watcher {

	private static Logger logger = LoggerFactory.getLogger(ZkClient.class);

	// The wait of a sync until success and of event re-reads: ten years, in effect until connected.
	static final long FOREVER = 10L * 365 * 24 * 3600 * 1000;
	private static final int SESSION_TIMEOUT = 30000;
	// The wait of a single sync and of a write.
	static final long TIMEOUT = 30000L;

	private final String servers;
	private volatile ZooKeeper zk;
	// Set when the session expires, cleared once the new session is connected.
	private volatile boolean expired = false;
	// Listener to whether a missing node's creation is watched for it.
	private final ConcurrentMap<String, Map<IZkDataListener, Boolean>> dataListeners = new ConcurrentHashMap<>();
	private final ConcurrentMap<String, Map<IZkChildListener, Boolean>> childListeners = new ConcurrentHashMap<>();
	private final Set<IZkStateListener> stateListeners = new CopyOnWriteArraySet<>();
	private final ExecutorService eventThread = newThread("ZkClient-event");
	private final ExecutorService backgroundThread = newThread("ZkClient-background");

	public static class ReadResult {
		public boolean existed;
		public byte[] data;
	}

	private interface Callback<L> {
		void call(L listener) throws Exception;
	}

	/**
	 * @param servers connect string such as localhost:2181; the session is opened in the background
	 */
	public ZkClient(String servers) {
		this.servers = servers;
		try {
			zk = new ZooKeeper(servers, SESSION_TIMEOUT, this);
		} catch (IOException ex) {
			throw new DataException(ex);
		}
	}

	public boolean isAlive() {
		return zk.getState().isConnected();
	}

	public void subscribeStateChanges(IZkStateListener listener) {
		stateListeners.add(listener);
	}

	public ReadResult subscribeDataChanges(final String path, IZkDataListener listener,
			final boolean watchIfNoNodeExisted, long timeout) {
		subscribe(dataListeners, path, listener, watchIfNoNodeExisted);
		return retryUntilConnected(() -> readData(path, watchIfNoNodeExisted), timeout);
	}

	public void unsubscribeDataChanges(String path, IZkDataListener listener) {
		unsubscribe(dataListeners, path, listener);
	}

	/**
	 * @return the child names, or null while the node is missing; its creation is then watched
	 */
	public List<String> subscribeChildChanges(final String path, IZkChildListener listener, long timeout) {
		subscribe(childListeners, path, listener, true);
		return retryUntilConnected(() -> readChildren(path), timeout);
	}

	public void unsubscribeChildChanges(String path, IZkChildListener listener) {
		unsubscribe(childListeners, path, listener);
	}

	/**
	 * Creates the node with its data, and its missing parents without data.
	 */
	public void create(final String path, final byte[] data) {
		retryUntilConnected(() -> {
			for (int slash = path.indexOf('/', 1); slash > 0; slash = path.indexOf('/', slash + 1)) {
				try {
					zk.create(path.substring(0, slash), null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				} catch (KeeperException.NodeExistsException ex) {
					// The parent is there already.
				}
			}
			return zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		}, TIMEOUT);
	}

	public void writeData(final String path, final byte[] data) {
		retryUntilConnected(() -> zk.setData(path, data, -1), TIMEOUT);
	}

	public void delete(final String path) {
		retryUntilConnected(() -> {
			zk.delete(path, -1);
			return null;
		}, TIMEOUT);
	}

	public void addBackgroundJob(String name, Runnable job) {
		execute(backgroundThread, name, job);
	}

	public void close() {
		eventThread.shutdownNow();
		backgroundThread.shutdownNow();
		try {
			zk.close();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void process(WatchedEvent event) {
		final String path = event.getPath();
		final Event.EventType type = event.getType();
		if (type != Event.EventType.None) {
			execute(eventThread, "Event " + type + " " + path, () -> {
				if (type != Event.EventType.NodeChildrenChanged) {
					fireDataEvent(path);
				}
				if (type != Event.EventType.NodeDataChanged) {
					fireChildEvent(path);
				}
			});
			return;
		}
		final Event.KeeperState state = event.getState();
		synchronized (this) {
			notifyAll();
		}
		execute(eventThread, "State " + state, () -> callEach(stateListeners, l -> l.handleStateChanged(state)));
		if (state == Event.KeeperState.Expired) {
			expired = true;
			try {
				zk = new ZooKeeper(servers, SESSION_TIMEOUT, this);
			} catch (final Exception ex) {
				execute(eventThread, "Session error", () -> callEach(stateListeners,
						l -> l.handleSessionEstablishmentError(ex)));
			}
		} else if (state == Event.KeeperState.SyncConnected && expired) {
			expired = false;
			execute(eventThread, "New session", () -> {
				callEach(stateListeners, l -> l.handleNewSession());
				// Watches died with the old session: read every subscription again.
				for (String dataPath : dataListeners.keySet()) {
					fireDataEvent(dataPath);
				}
				for (String childPath : childListeners.keySet()) {
					fireChildEvent(childPath);
				}
			});
		}
	}

	private void fireDataEvent(final String path) {
		final Map<IZkDataListener, Boolean> listeners = dataListeners.get(path);
		if (listeners != null) {
			final ReadResult result = retryUntilConnected(() -> readData(path, listeners.containsValue(true)),
					FOREVER);
			callEach(listeners.keySet(), l -> {
				if (result.existed) {
					l.handleDataChange(path, result.data);
				} else {
					l.handleDataDeleted(path);
				}
			});
		}
	}

	private void fireChildEvent(final String path) {
		Map<IZkChildListener, Boolean> listeners = childListeners.get(path);
		if (listeners != null) {
			final List<String> children = retryUntilConnected(() -> readChildren(path), FOREVER);
			callEach(listeners.keySet(), l -> l.handleChildChange(path, children));
		}
	}

	private ReadResult readData(String path, boolean watchIfNoNodeExisted) throws Exception {
		ReadResult result = new ReadResult();
		if (zk.exists(path, watchIfNoNodeExisted) != null) {
			try {
				result.data = zk.getData(path, true, null);
				result.existed = true;
			} catch (KeeperException.NoNodeException ex) {
				// Deleted since exists, which watches its creation where asked to.
			}
		}
		return result;
	}

	private List<String> readChildren(String path) throws Exception {
		// exists watches the creation and deletion of the node itself.
		if (zk.exists(path, true) == null) {
			return null;
		}
		try {
			return zk.getChildren(path, true);
		} catch (KeeperException.NoNodeException ex) {
			return null;
		}
	}

	/**
	 * Retries through connection loss until the call succeeds or timeout ms have passed; other
	 * ZooKeeper failures come out as DataException.
	 */
	private <T> T retryUntilConnected(Callable<T> call, long timeout) {
		long deadline = System.currentTimeMillis() + timeout;
		while (true) {
			try {
				waitUntilConnected(deadline);
				return call.call();
			} catch (KeeperException.ConnectionLossException | KeeperException.SessionExpiredException ex) {
				logger.info("Connection lost, retrying: " + ex.getMessage());
			} catch (RuntimeException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new DataException(ex);
			}
		}
	}

	private synchronized void waitUntilConnected(long deadline) throws InterruptedException {
		while (!isAlive()) {
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				throw new ZkTimeoutException("Unable to connect to zookeeper server " + servers + " in time.");
			}
			wait(left);
		}
	}

	private static <L> void subscribe(ConcurrentMap<String, Map<L, Boolean>> subscriptions, String path,
			final L listener, final boolean watchIfNoNodeExisted) {
		subscriptions.compute(path, (key, listeners) -> {
			Map<L, Boolean> result = listeners == null ? new ConcurrentHashMap<L, Boolean>() : listeners;
			result.put(listener, watchIfNoNodeExisted);
			return result;
		});
	}

	private static <L> void unsubscribe(ConcurrentMap<String, Map<L, Boolean>> subscriptions, String path,
			final L listener) {
		subscriptions.computeIfPresent(path, (key, listeners) -> {
			listeners.remove(listener);
			return listeners.isEmpty() ? null : listeners;
		});
	}

	private static <L> void callEach(Iterable<L> listeners, Callback<L> callback) {
		for (L listener : listeners) {
			try {
				callback.call(listener);
			} catch (Exception ex) {
				logger.error("Listener " + listener + " failed.", ex);
			}
		}
	}

	private static void execute(ExecutorService executor, final String name, final Runnable job) {
		executor.execute(() -> {
			try {
				job.run();
			} catch (Exception ex) {
				logger.error("Job " + name + " failed.", ex);
			}
		});
	}

	private static ExecutorService newThread(final String name) {
		// One daemon thread; jobs given after close are dropped.
		return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
			Thread thread = new Thread(r, name);
			thread.setDaemon(true);
			return thread;
		}, new ThreadPoolExecutor.DiscardPolicy());
	}
}
