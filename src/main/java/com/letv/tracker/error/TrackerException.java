package com.letv.tracker.error;

/**
 * Thrown when a request part cannot be built.
 */
public class TrackerException extends RuntimeException {

	public TrackerException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
