package de.priritor.usersync.api;

import de.priritor.commons.task.api.Task;

import java.util.List;

/**
 * One sync run of a connector: where it runs, its task status, its result and messages.
 */
public interface SyncStatus {

	enum Result {
		PENDING, SUCCESS, FAILED
	}

	/**
	 * The number by which the repository's get and delete find the status.
	 */
	int getId();

	String getConnectorUID();

	String getClusterNode();

	/**
	 * The task's own state; getResult holds the outcome of the run.
	 */
	Task.Status getStatus();

	void setStatus(Task.Status status);

	Result getResult();

	void setResult(Result result);

	List<String> getMessages();

	/**
	 * @return the user results written by this run
	 */
	int countUserResults();
}
