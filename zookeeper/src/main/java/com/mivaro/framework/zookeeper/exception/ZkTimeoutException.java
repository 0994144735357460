package com.mivaro.framework.zookeeper.exception;

/**
 * Thrown when the client is not connected in time, or at once where fast fail is permitted.
 */
public class ZkTimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ZkTimeoutException(String message) {
		super(message);
	}
}
