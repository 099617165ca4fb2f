package de.priritor.usersync.api;

import de.priritor.usersync.impl.AoSyncStatus;
import de.priritor.usersync.impl.SyncStatusAoProxy;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stored sync statuses (ActiveObjects) and their cleanup.
 */
public interface SyncStatusRepository {

	void markSyncsAsDeadIfNeeded();

	@Nonnull
	SyncStatusAoProxy create(@Nonnull String connectorUID, boolean simulate, boolean scheduled);

	/**
	 * Also names the cluster node the run belongs to, as getClusterNode reports it.
	 */
	@Nonnull
	SyncStatusAoProxy create(@Nonnull String connectorUID, boolean simulate, boolean scheduled, @Nonnull String nodeId);

	/**
	 * An unknown id gives an empty Optional, where getLast uses null.
	 */
	@Nonnull
	Optional<SyncStatusAoProxy> get(int id);

	/**
	 * Null when the connector has no status.
	 */
	@Nullable
	SyncStatusAoProxy getLast(@Nonnull String connectorUID);

	@Nonnull
	List<SyncStatusAoProxy> getAll();

	/**
	 * Newest first; a negative count means all.
	 */
	@Nonnull
	List<SyncStatusAoProxy> getAllForConnector(String connectorUID, int offset, int count);

	int countForConnector(@Nonnull String connectorUID);

	@Nonnull
	List<SyncStatus> getRunningOrNew();

	boolean isRunning(@Nonnull String connectorUID);

	/**
	 * Deletes the status, its rows and its result file; false if there is no such status.
	 */
	boolean delete(int id);

	int generateDummyEntriesForStatusRepoAndOtherTables(@Nonnull String connectorUID, int howManyEntries);

	/**
	 * Deletes finished statuses last modified before the given seconds; answers how many.
	 */
	int cleanup(long olderThanInSeconds);

	int cleanupForDeletedConnectors();

	@Nonnull
	List<AoSyncStatus> getSyncStatusOfDeletedConnectors();

	/**
	 * Keeps the newest resultsToKeep statuses of the connector; answers how many were deleted.
	 */
	int cleanup(@Nonnull String connectorUID, int resultsToKeep);

	int cleanupLegacy(long olderThanInSeconds);

	int countSyncUserResults();

	int countLegacySyncStatus();
}
