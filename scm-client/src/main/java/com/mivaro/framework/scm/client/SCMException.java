/*
 * Checked failure of a config operation, carrying a message or a wrapped cause.
 */
package com.mivaro.framework.scm.client;

public class SCMException extends Exception {

    private static final long serialVersionUID = 1L;

    public SCMException(String message) {
        super(message);
    }

    public SCMException(Throwable cause) {
        super(cause);
    }
}
