package de.priritor.usersync.api.exception;

/**
 * A factory for this connector class is registered already.
 */
public class ConnectorFactoryAlreadyRegisteredException extends Exception {

	/**
	 * Thrown by registerFactory when the connector class name is taken; the first factory stays
	 * registered.
	 */
	public ConnectorFactoryAlreadyRegisteredException(String message) {
		super(message);
	}
}
