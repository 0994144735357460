/*
 * Declares the client contract for reading, creating, updating and deleting configuration entries
 * addressed by group code and code; reads return SCMNode handles, and writes may fail with
 * SCMException.
 */
package com.mivaro.framework.scm.client;

public interface SCMClient {
    SCMNode getConfig(String code);

    void createConfig(String group_code, String code, String value) throws SCMException;

    void updateConfig(String group_code, String code, String value) throws SCMException;

    void deleteConfig(String group_code, String code) throws SCMException;

    public void destroy();

    public String getAppCode();

    public String getSecureKey(String app);

    public SCMNode getGlobalConfig(String code) throws SCMException;

    public Environment getEnvironment();

    public SCMNode readConfig(String code, String defaultValue);

    /**
     * Two-value marker returned by getEnvironment.
     */
    public enum Environment {
        PRD,
        NOT_PRD;
    }
}
