/*
 * Receives a parent path and its current child names; ZkChildren implements it.
 */
package com.mivaro.framework.zookeeper;

import java.util.List;

public interface IZkChildListener {
	
    public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception;
}
