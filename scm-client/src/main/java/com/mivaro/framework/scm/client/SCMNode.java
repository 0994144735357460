/*
 * Handle on one configuration value that can be read, synced, watched by listeners and released.
 */
package com.mivaro.framework.scm.client;

public interface SCMNode {
    String getValue() throws SCMException;

    void sync() throws SCMException;

    @Deprecated
    void monitor(SCMListener listener);

    void monitor(String key,SCMListener listener);

    void destroy();
}
