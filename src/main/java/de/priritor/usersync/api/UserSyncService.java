package de.priritor.usersync.api;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.usersync.api.exception.SyncAlreadyRunningException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.external.api.service.ExternalUserSyncService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface UserSyncService extends ExternalUserSyncService {

	/**
	 * Starts the syncronisazion with the {@link Connector} that is configured with the given uniqueId. Won't start a
	 * new synchronisazion if there's already one running.
	 *
	 * @param connectorId the id of the connector to synchronise
	 *
	 * @return the sync status
	 */
	SyncStatus sync(@Nonnull String connectorId, boolean continueOnError)
		throws ConnectorNotFoundException, ConnectorNotAvailableException, SyncAlreadyRunningException,
		ConnectorFactoryNotAvailableException, ConfigurationFailedException;

	/**
	 * Starts the syncronisazion with the {@link Connector} that is configured with the given uniqueId. Won't start a
	 * new synchronisazion if there's already one running.
	 *
	 * @param connectorId the id of the connector to synchronise
	 */
	void sync(@Nonnull String connectorId, int deleteUserID)
		throws ConnectorNotFoundException, ConnectorNotAvailableException, SyncAlreadyRunningException,
		ConnectorFactoryNotAvailableException, ConfigurationFailedException;

	/**
	 * Synchronises one user; attributes and groups may be null, and asynchronous selects whether
	 * the call waits for completion.
	 */
	SyncSingleUserResult
	syncSingleUser(@Nonnull String connectorId
		, @Nullable MapStructuredData attributes
		, @Nullable Map<String, Set<String>> groups
		, @Nonnull String userIdentifier
		, boolean asynchronous
	) throws ConnectorNotFoundException
		, ConnectorNotAvailableException
		, ConfigurationFailedException
		, ConnectorFactoryNotAvailableException
	;

	/**
	 * Variant for a renamed user: previousUserIdentifier may be null, while newUserIdentifier is
	 * always required.
	 */
	SyncSingleUserResult
	syncSingleUser(@Nonnull String connectorId
		, @Nullable MapStructuredData attributes
		, @Nullable Map<String, Set<String>> groups
		, @Nullable String previousUserIdentifier
		, @Nonnull String newUserIdentifier
		, boolean asynchronous
	) throws ConnectorNotFoundException
		, ConnectorNotAvailableException
		, ConfigurationFailedException
		, ConnectorFactoryNotAvailableException
	;

	/**
	 * @return true if the UserSync framework is ready to be used
	 */
	boolean isUserSyncInitialized();

	/**
	 * This method will start the initialisation of the UserSync framework. It will block until the framework has been
	 * initialized.
	 */
	void initUserSync();


	List<LabelValue<String, String>> getAvailableConnectorNamesAndUniqueIds();

	/**
	 * Maps a numeric legacy connector id to a connector unique id; returns null when no mapping
	 * exists.
	 */
	@Nullable String getConnectorUIDforLegacyId(int connectorId);

	/**
	 * Analytics data is keyed by the numeric connector id, not by the unique id that sync uses.
	 */
	Map<String, Object> getAnalyticsData(int connectorId);
}
