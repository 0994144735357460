/*
 * Callback that receives a node code together with a string value.
 */
package com.mivaro.framework.scm.client;

public interface SCMListener {
    void execute(String nodeCode, String value);
}
