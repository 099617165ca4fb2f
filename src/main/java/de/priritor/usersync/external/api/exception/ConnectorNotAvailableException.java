package de.priritor.usersync.external.api.exception;

/**
 * The connector cannot do what was asked of it.
 */
public class ConnectorNotAvailableException extends Exception {

	/**
	 * Carries only a message; no cause is kept.
	 */
	public ConnectorNotAvailableException(String message) {
		super(message);
	}
}
