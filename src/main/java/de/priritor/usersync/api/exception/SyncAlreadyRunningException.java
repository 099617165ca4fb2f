package de.priritor.usersync.api.exception;

/**
 * A sync of this connector is running already.
 */
public class SyncAlreadyRunningException extends Exception {

	/**
	 * Thrown by sync when the repository reports a running sync for the connector.
	 */
	public SyncAlreadyRunningException(String message) {
		super(message);
	}
}
