package de.priritor.usersync.api;

/**
 * Outcome of syncing one user.
 */
public enum SyncSingleUserResult {
	/**
	 * STARTED says nothing yet about the outcome of the background sync.
	 */
	SUCCESS, NOT_FOUND, FAILED,
	/** asynchronous call: the user is synced in the background */
	STARTED
}
