/*
 * Creates and describes the connector type for a cloud identity directory reached over OAuth,
 * building on AbstractOAuthConnectorFactory. It instantiates connectors and empty configurations,
 * names the UI fragment and texts, migrates stored configurations and validates them. Validation
 * starts from the parent's result. It adds field errors for missing endpoints and tenant id,
 * warnings for group-fetch and picture options, and an ordered set of errors when a stored refresh
 * token shows the old authorization method. Portal links in messages are derived from the
 * configured portal endpoint and client id; the reset link is derived from the absolute
 * application base URL.
 */
package de.priritor.usersync.builtin.azure;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractOAuthConnectorFactory;
import de.priritor.usersync.util.UserSyncUtils;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@JsonAutoDetect
@Named("azureConnectorFactory")
public class AzureConnectorFactory extends AbstractOAuthConnectorFactory<AzureConnector, AzureConnectorConfiguration> {

	/**
	 * Used only to build the absolute base URL of the reset link in validate.
	 */
	private final ApplicationProperties applicationProperties;

	@Inject
	public AzureConnectorFactory(
		ConnectorService connectorService,
		@ComponentImport ApplicationProperties applicationProperties,
		PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider
	) throws ConnectorFactoryAlreadyRegisteredException {
		super(connectorService, platformSpecificConfigDefaultsProvider);
		this.applicationProperties = applicationProperties;
	}

	@Nonnull
	@Override
	public AzureConnector create(
		@Nonnull AzureConnectorConfiguration azureConnectorConfiguration,
		boolean fullInitialisation,
		long timestampConfigChanged
	) throws ConfigurationFailedException {
		// connectorService and atlasUserAdapter are not declared here and come from the parent
		// factory; the configuration and both flags are passed through unchanged.
		return new AzureConnector(
			connectorService, atlasUserAdapter, azureConnectorConfiguration, fullInitialisation, timestampConfigChanged
		);
	}

	@Nonnull
	@Override
	public AzureConnectorConfiguration createEmptyConfiguration(String uniqueId) {
		// A mutable implementation is filled and returned as the interface type. Only the name and
		// unique id are set here; everything else keeps the implementation's defaults.
		AzureConnectorConfigurationImpl mutableConfig = new AzureConnectorConfigurationImpl();
		mutableConfig.setName("new Entra ID");
		mutableConfig.setUniqueId(uniqueId);
		return mutableConfig;
	}

	@Nonnull
	@Override
	public Class<AzureConnector> getConnectorClass() {
		return AzureConnector.class;
	}

	@Nonnull
	@Override
	public Class<AzureConnectorConfiguration> getConfigurationClass() {
		return AzureConnectorConfiguration.class;
	}

	@Nonnull
	@Override
	public String getName() {
		return "Entra ID (formerly Azure AD)";
	}

	@Nonnull
	@Override
	public String getDescription() {
		return "This is a connector for Entra ID (formerly Azure AD).";
	}

	@Nonnull
	@Override
	public String getFilenameForConfigurationFragment() {
		return "frontend/editAzureConnector.json";
	}

	@Override
	protected void migrateSpecificConfigurationToVersion2(
			ObjectNode configurationNode,
			List<AttributeTransformationConfig> attributeTransformationConfigs) {
		// Migration to version 2 always adds the active-state transformation. It also turns
		// fetchManager on when any user attribute mapping has a textual connector field expression
		// containing "manager.", e.g. "manager.mail".
		attributeTransformationConfigs.add(AzureConnectorConfigurationImpl.ACTIVE_TRANSFORMATION);
		JsonNode userAttributeMappings = configurationNode.get("userAttributeMapping");
		// get returns null for a missing key, and instanceof is false for null, so configurations
		// without mappings only receive the transformation.
		if (userAttributeMappings instanceof ArrayNode) {
			userAttributeMappings.forEach(mapping -> {
				JsonNode connectorFieldExpression = mapping.get("connectorFieldExpression");
				if (
					   connectorFieldExpression != null
					   && !connectorFieldExpression.isNull()
					   && connectorFieldExpression.isTextual()
					   && connectorFieldExpression.asText().contains("manager.")) {
					// put overwrites, so a single matching mapping is enough and further matches
					// change nothing.
					configurationNode.put("fetchManager", true);
				}
			});
		}
	}

	/**
	 * Title and hint for the single-user sync input, which accepts either an object id or a user
	 * principal name.
	 */
	@Override
	public String getSingleSyncInputTitle() {
		return "Azure Identifier";
	}

	@Override
	public String getSingleSyncInputDescription() {
		return "Please enter the objectID or the userPrincipalName of the Azure user to update.";
	}

	@Nonnull
	@Override
	public ValidationResult validate(@Nonnull AzureConnectorConfiguration config) {
		// Field-bound findings use add(field, error, warning): the tenant id check passes a null
		// warning, while the group options pass a null error so that they show only as warnings.
		ValidationResult validationResult = super.validate(config);

		if (StringUtil.isNullOrEmpty(config.getAzureEndpoint())) {
			validationResult.add("azureEndpoint", "Azure API Endpoint must be set");
		}

		if (StringUtil.isNullOrEmpty(config.getGraphEndpoint())) {
			validationResult.add("graphEndpoint", "Graph API Endpoint must be set");
		}

		if (StringUtil.isNullOrEmpty(config.getDirectoryTenantId())) {
			validationResult.add("directoryTenantId", "Directory (tenant) ID must be set", null);
		}

		// Distribution groups and non-security-enabled groups may be fetched but are flagged; each
		// warning carries a documentation link.
		if (config.isFetchDistributionGroups()) {
			ValidationMessage groupsWarning = ValidationMessage.create(
				"Fetching Distribution Groups is enabled. This may have security implications",
				"https://docs.vendor.example/go/usersync/azure/grouptypes"
			);
			validationResult.add("fetchDistributionGroups", null, groupsWarning);
		}

		if (config.isFetchOffice365GroupsNonSecurityEnabled()) {
			ValidationMessage groupsWarning = ValidationMessage.create(
				"Fetching Office 365 Groups (Non-Security-Enabled) is enabled. This may have security implications",
				"https://docs.vendor.example/go/usersync/azure/grouptypes"
			);
			validationResult.add("fetchOffice365GroupsNonSecurityEnabled", null, groupsWarning);
		}

		// Disabled group sync combined with required groups would drop every user, so it is
		// reported as a general warning rather than on a field.
		if (config.isGroupSyncDisabled() && !config.getRequiredConnectorGroups().isEmpty()) {
			validationResult.addWarning(
				"Synchronization of all Azure group types is disabled and one or more required groups are "
				+ "configured. This would filter out all users during the sync and would apply the cleanup "
				+ "behaviour to all existing users in the directory"
			);
		}

		// Falls back to the default portal address when no endpoint is set, so links can still be
		// built while azureEndpoint itself is reported as missing above.
		String azureEndpoint = StringUtil.isNullOrEmpty(config.getAzureEndpoint()) ?
			"https://portal.azure.com" :
			config.getAzureEndpoint();

		String appUrlBase = String.format(
			"%s/#blade/Microsoft_AAD_RegisteredApps/ApplicationMenuBlade",
			azureEndpoint
		);
		// Example: endpoint E and client id C give
		// "E/#blade/Microsoft_AAD_RegisteredApps/ApplicationMenuBlade/Overview/appId/C/isMSAApp/",
		// which is used only in the tenant id message.
		String appUrlOverview = String.format("%s/Overview/appId/%s/isMSAApp/", appUrlBase, config.getClientId());

		// A stored REFRESH_TOKEN for this connector marks the old authorization method. Its
		// presence adds three errors in order, forming step-by-step instructions: the notice, the
		// permissions link and the reset link.
		Optional<String> refreshToken =
			connectorService.getConnectorStorageManager().get(config.getUniqueId(), "REFRESH_TOKEN");
		if (refreshToken.isPresent()) {
			validationResult.addError(ValidationMessage.create(
				"This connector is using a no longer supported authorization method. Please follow these steps to switch to the new authorization method or downgrade to the latest SAML Single Sign On 4.0.x or User Sync 1.9.x version."
			));

			String appUrlAPIPermissions = String.format("%s/CallAnAPI/appId/%s/isMSAApp/", appUrlBase, config.getClientId());
			validationResult.addError(ValidationMessage.create(
				"First, set the required permissions and grant admin consent for your application in the Azure portal as described in our documentation.",
				appUrlAPIPermissions
			));

			// Absolute URL of the reset servlet, carrying the connector's unique id as
			// connectorId.
			String resetUrl = String.format(
				"%s/plugins/servlet/de.priritor.usersync/oauth2/resetAuthorization?connectorId=%s",
				applicationProperties.getBaseUrl(UrlMode.ABSOLUTE),
				config.getUniqueId()
			);
			validationResult.addError(ValidationMessage.create(
				"Afterwards, click the following link to switch to the new authorization method. This cannot be undone. Reload this page afterwards.",
				resetUrl
			));
		}

		// The literal tenant id "common" is rejected. The Overview hint and link are added only
		// when a client id exists, because the link is built from it.
		if ("common".equals(config.getDirectoryTenantId())) {
			String message = "Please enter the directory (tenant) ID of your application, as \"common\" is no longer "
				+ "a supported endpoint.";
			String link = null;
			if (!StringUtil.isNullOrEmpty(config.getClientId())) {
				message += " You can find the directory (tenant) ID in the Overview section of your application "
					+ "config in the Azure portal.";
				link = appUrlOverview;
			}
			validationResult.add("directoryTenantId", ValidationMessage.create(message, link), null);
		}

		// Fetching pictures without a mapping targeting ATTR_PROFILE_PICTURE_DATA only adds a
		// warning on fetchProfilePicture, not an error.
		if (config.isFetchProfilePicture()) {
			boolean profilePictureDataIsMapped = UserSyncUtils.mappingWithTargetNameExists(
				config,
				"ATTR_PROFILE_PICTURE_DATA"
			);
			if (!profilePictureDataIsMapped) {
				validationResult.add(
					"fetchProfilePicture",
					null,
					ValidationMessage.create(
						"The attribute mapping does not contain a mapping for \"Profile Picture\". "
							+ "Syncing profile pictures will only work correctly if this attribute is mapped."
					)
				);
			}
		}

		// Holds the parent's findings plus every message added above, in the order they were
		// checked.
		return validationResult;
	}
}
