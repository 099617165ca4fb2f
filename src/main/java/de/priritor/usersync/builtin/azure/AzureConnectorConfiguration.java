package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.OAuthConnectorConfiguration;

import java.util.List;

/**
 * The configuration of an Entra ID (Azure AD) connector.
 */
@JsonDeserialize(as = AzureConnectorConfigurationImpl.class)
public interface AzureConnectorConfiguration extends OAuthConnectorConfiguration {

	/**
	 * @return the portal, for links to the application's settings
	 */
	String getAzureEndpoint();

	/**
	 * @return the login endpoint that serves authorize and token under the tenant id
	 */
	String getLoginEndpoint();

	/**
	 * Base of the Graph requests, without a version; "v1.0/users" is appended to it.
	 */
	String getGraphEndpoint();

	/**
	 * Used as a path segment of the token endpoint.
	 */
	String getDirectoryTenantId();

	boolean isFetchSecurityGroups();

	boolean isFetchDistributionGroups();

	/**
	 * Applies to Unified groups only when they are not security enabled.
	 */
	boolean isFetchOffice365GroupsNonSecurityEnabled();

	/**
	 * @return true when no group type is fetched
	 */
	boolean isGroupSyncDisabled();

	/**
	 * @return the names of the groups a user must be in to be synced; empty for all users
	 */
	List<String> getRequiredConnectorGroups();

	boolean isFetchProfilePicture();
}
