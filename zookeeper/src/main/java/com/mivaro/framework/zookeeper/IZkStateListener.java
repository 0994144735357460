/*
 * Callbacks for a ZooKeeper keeper-state change, a new session, or an error while establishing a
 * session.
 */
package com.mivaro.framework.zookeeper;

import org.apache.zookeeper.Watcher;

public interface IZkStateListener {
	
    public void handleStateChanged(Watcher.Event.KeeperState state) throws Exception;

    public void handleNewSession() throws Exception;

    public void handleSessionEstablishmentError(Throwable error) throws Exception;
}
