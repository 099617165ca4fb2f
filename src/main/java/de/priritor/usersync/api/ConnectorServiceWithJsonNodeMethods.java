package de.priritor.usersync.api;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;

import javax.annotation.Nonnull;

/**
 * Creates and configures connectors from their JSON configuration.
 */
public interface ConnectorServiceWithJsonNodeMethods extends ConnectorService {

	/**
	 * Creates and stores a connector of the configuration's connectorClass with a newly created
	 * directory; the configuration is not validated here.
	 */
	@Nonnull
	Connector<?> createWithConfiguration(@Nonnull JsonNode configuration) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException;

	/**
	 * Validates the configuration and applies it only when it is valid; the connector keeps its
	 * directory id.
	 */
	@Nonnull
	ConnectorAndValidationResult<?, ?> configure(@Nonnull String uniqueId, @Nonnull JsonNode configuration)
		throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;
}
