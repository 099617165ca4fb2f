/*
 * Declares the lifecycle states a task can report, from NEW to CANCELLED.
 */
package de.priritor.commons.task.api;

public interface Task {

	enum Status { NEW, RUNNING, CANCELLING, DONE, DEAD, CANCELLED }
}
