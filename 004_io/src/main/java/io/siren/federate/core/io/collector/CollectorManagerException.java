package io.siren.federate.core.io.collector;

/**
 * Checked exception for collector managers that cannot be created or set up, optionally keeping
 * the cause.
 */
public class CollectorManagerException extends Exception {

	public CollectorManagerException(String message) {
		super(message);
	}

	public CollectorManagerException(String message, Throwable cause) {
		super(message, cause);
	}

}
