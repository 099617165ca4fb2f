package de.priritor.usersync.spi;

/**
 * The configuration of a connector that authorizes at an OAuth 2.0 token endpoint.
 */
public interface OAuthConnectorConfiguration extends ConnectorConfiguration {

	/**
	 * Sent with every token request; validate requires both this and the secret to be non-empty.
	 */
	String getClientId();

	String getClientSecret();
}
