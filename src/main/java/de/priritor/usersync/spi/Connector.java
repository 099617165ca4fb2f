package de.priritor.usersync.spi;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.AccessTokenException;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads users and their groups from a directory outside the host.
 */
public interface Connector<C extends ConnectorConfiguration> {

	/**
	 * AbstractConnector takes this id from the configuration.
	 */
	@Nonnull
	String getUniqueId();

	@Nonnull
	String getName();

	@Nonnull
	C getConfiguration();

	@Nonnull
	Class<C> getConfigurationClass();

	@Nonnull
	String getTypeDisplayName();

	/**
	 * @return the user attributes that the connector reads
	 */
	@Nonnull
	List<String> getConnectorAttributes();

	boolean isAllowCustomConnectorAttributes();

	boolean isCanSync();

	boolean isCanGenerateSyncResult();

	boolean isCanSyncSingleUser();

	boolean isEditable();

	/**
	 * Reads the users and hands each to the sync function.
	 */
	void sync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade);

	/**
	 * Looks up the user that a single-user sync writes.
	 */
	@Nonnull
	FindUserResult findUserToSync(@Nonnull String identifier, @Nullable MapStructuredData additionalData) throws AccessTokenException, IOException;
}
