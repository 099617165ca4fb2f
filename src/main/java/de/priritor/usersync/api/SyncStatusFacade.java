package de.priritor.usersync.api;

import org.slf4j.Logger;

/**
 * What a connector's sync may do with its running status.
 */
public interface SyncStatusFacade {

	/**
	 * Unlike fail, this neither logs nor changes the result.
	 */
	void addMessage(String message);

	/**
	 * Logs the message, adds it to the status and marks the sync as failed.
	 */
	void fail(String message, Logger logger);
}
