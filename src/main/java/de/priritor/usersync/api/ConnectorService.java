package de.priritor.usersync.api;

import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.impl.ConnectorStorageManager;
import de.priritor.usersync.spi.AbstractOAuthConnectorFactory;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Knows the connector factories and the configured connectors.
 */
public interface ConnectorService {

	/**
	 * A factory that is already registered is refused with
	 * ConnectorFactoryAlreadyRegisteredException.
	 */
	void registerFactory(@Nonnull AbstractOAuthConnectorFactory<?, ?> factory) throws ConnectorFactoryAlreadyRegisteredException;

	/**
	 * @return every configured connector that could be loaded
	 */
	@Nonnull
	List<ConnectorAndValidationResult<?, ?>> getConnectors();

	/**
	 * A connector whose factory is not registered comes back as an UnavailableConnector.
	 */
	@Nonnull
	ConnectorAndValidationResult<?, ?> getConnectorByUniqueId(@Nonnull String uniqueId)
		throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

	/**
	 * A plain check that throws none of the lookup exceptions of getConnectorByUniqueId.
	 */
	boolean connectorExists(@Nonnull String uniqueId);

	@Nonnull
	ConnectorStorageManager getConnectorStorageManager();
}
