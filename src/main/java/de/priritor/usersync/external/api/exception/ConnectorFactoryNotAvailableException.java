package de.priritor.usersync.external.api.exception;

/**
 * No factory is registered for the connector class.
 */
public class ConnectorFactoryNotAvailableException extends Exception {

	/**
	 * Thrown when no factory is registered under the configuration's connectorClass.
	 */
	public ConnectorFactoryNotAvailableException(String message) {
		super(message);
	}
}
