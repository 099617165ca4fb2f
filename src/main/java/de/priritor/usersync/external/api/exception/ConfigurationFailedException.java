package de.priritor.usersync.external.api.exception;

/**
 * A connector configuration could not be read or applied.
 */
public class ConfigurationFailedException extends Exception {

	/**
	 * Thrown when a configuration JSON cannot be mapped to its configuration class.
	 */
	public ConfigurationFailedException(String message) {
		super(message);
	}
}
