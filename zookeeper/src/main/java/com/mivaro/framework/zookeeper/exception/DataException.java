package com.mivaro.framework.zookeeper.exception;

/**
 * Unchecked failure to read or sync remote data.
 */
public class DataException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataException(String message) {
		super(message);
	}

	public DataException(Throwable cause) {
		super(cause);
	}
}
