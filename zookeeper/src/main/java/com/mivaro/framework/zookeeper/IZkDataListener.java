/*
 * Callbacks for a node path's new bytes or for its deletion.
 */
package com.mivaro.framework.zookeeper;

public interface IZkDataListener {
    public void handleDataChange(String dataPath, byte[] data) throws Exception;

    public void handleDataDeleted(String dataPath) throws Exception;
}
