package de.priritor.usersync.api;

import javax.annotation.Nonnull;

/**
 * The per-user results of sync runs.
 */
public interface SyncUserResultRepository {

	/**
	 * @param operation what happened to the user, e.g. ADDED, UPDATED
	 */
	void add(int syncStatusId, @Nonnull String operation, @Nonnull String resultJson, boolean success);

	/**
	 * Counts the user results recorded for this sync status id; 0 when none were added.
	 */
	int count(int syncStatusId);
}
