package de.priritor.usersync.external.api.exception;

/**
 * No connector has the unique id.
 */
public class ConnectorNotFoundException extends Exception {

	/**
	 * Thrown when the stored configurations hold no entry for the unique id.
	 */
	public ConnectorNotFoundException(String message) {
		super(message);
	}
}
