package de.priritor.usersync.spi;

/**
 * A connector that holds an OAuth authorization.
 */
public interface OAuthConnector {

	/**
	 * Forgets the stored tokens, so that the connector must be authorized again.
	 */
	void resetAuthorization();
}
