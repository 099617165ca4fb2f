/*
 * Base for factories that turn stored connector JSON into a connector together with its validation
 * result. The constructor registers the factory with the connector service. load upgrades
 * configurations below version 2 through the subclass's migration hook, binds the node to the
 * configuration class, calls create and then validate. validate checks only name, client ID and
 * client secret, the fields every OAuth configuration shares; subclasses supply the connector and
 * configuration classes, names and texts.
 */
package de.priritor.usersync.spi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.ConnectorAndValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.util.UserSyncUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Creates the connectors of one class for OAuth 2.0 authorized directories; registers itself with
 * the connector service.
 */
public abstract class AbstractOAuthConnectorFactory<T extends AbstractConnector<C>, C extends OAuthConnectorConfiguration> {

	protected final ConnectorService connectorService;
	/**
	 * Field-injected, so it is unset while the constructor runs and only usable afterwards.
	 */
	@Inject
	protected AtlasUserAdapter atlasUserAdapter;

	protected AbstractOAuthConnectorFactory(@Nonnull ConnectorService connectorService, @Nonnull PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider)
		throws ConnectorFactoryAlreadyRegisteredException {
		this.connectorService = connectorService;
		// Registration can throw ConnectorFactoryAlreadyRegisteredException, which aborts building
		// the factory.
		connectorService.registerFactory(this);
	}

	@Nonnull
	public abstract T create(@Nonnull C configuration, boolean fullInitialisation, long timestampConfigChanged) throws ConfigurationFailedException;

	@Nonnull
	public abstract C createEmptyConfiguration(String uniqueId);

	@Nonnull
	public abstract Class<T> getConnectorClass();

	@Nonnull
	public abstract Class<C> getConfigurationClass();

	@Nonnull
	public abstract String getName();

	@Nonnull
	public abstract String getDescription();

	@Nonnull
	public abstract String getFilenameForConfigurationFragment();

	public abstract String getSingleSyncInputTitle();

	public abstract String getSingleSyncInputDescription();

	/**
	 * Moves the connector-specific parts of a version 1 configuration to version 2 and adds the
	 * attribute transformations they need.
	 */
	protected abstract void migrateSpecificConfigurationToVersion2(ObjectNode configurationNode, List<AttributeTransformationConfig> attributeTransformationConfigs);

	@Nonnull
	public ValidationResult validate(@Nonnull C config) {
		ValidationResult validationResult = ValidationResult.create();
		// The checks are independent, so one result can report the name, client ID and client
		// secret together.
		if (StringUtil.isNullOrEmpty(config.getName())) {
			validationResult.add("name", "Name must be set");
		}
		if (StringUtil.isNullOrEmpty(config.getClientId())) {
			validationResult.add("clientId", "Client ID must be set");
		}
		if (StringUtil.isNullOrEmpty(config.getClientSecret())) {
			validationResult.add("clientSecret", "Client secret must be set");
		}
		return validationResult;
	}

	/**
	 * Reads the configuration (a version 1 configuration, or one without version, is migrated
	 * first) and creates the connector with its validation result. The node may be changed.
	 */
	@Nonnull
	public ConnectorAndValidationResult<C, T> load(@Nonnull JsonNode configurationNode) throws ConfigurationFailedException {
		// The cast requires a JSON object; the migration then writes into this same node, so the
		// caller's tree changes.
		ObjectNode node = (ObjectNode) configurationNode;
		// A missing version reads as 1: no version or version 1 runs the migration, version 2 or
		// more skips it.
		if (node.path("version").asInt(1) < 2) {
			List<AttributeTransformationConfig> attributeTransformationConfigs = new ArrayList<>();
			migrateSpecificConfigurationToVersion2(node, attributeTransformationConfigs);
			// The transformations the hook collected become the attributeTransformations array,
			// replacing any existing one; an empty list gives an empty array.
			node.set("attributeTransformations", UserSyncUtils.OBJECT_MAPPER.valueToTree(attributeTransformationConfigs));
			// Setting version 2 after migrating keeps a later load of this node from migrating it
			// again.
			node.put("version", 2);
		}
		C config;
		try {
			// OBJECT_MAPPER ignores unknown properties, so fields left over from version 1 do not
			// fail the read.
			config = UserSyncUtils.OBJECT_MAPPER.treeToValue(node, getConfigurationClass());
		} catch (JsonProcessingException e) {
			throw new ConfigurationFailedException("The configuration could not be read: " + e.getOriginalMessage());
		}
		// The connector is built even when validation reports errors. Arguments are evaluated left
		// to right, so create runs first and its ConfigurationFailedException wins over any
		// validation result.
		return new ConnectorAndValidationResult<>(create(config, true, System.currentTimeMillis()), validate(config));
	}
}
