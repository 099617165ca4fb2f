package de.priritor.usersync.api.exception;

/**
 * No access token could be had from the token endpoint, or none is stored.
 */
public class AccessTokenException extends Exception {

	/**
	 * Checked, so callers catch it beside IOException and report a failed lookup or sync.
	 */
	public AccessTokenException(String message) {
		super(message);
	}
}
