// Stand-in for atlassian-scheduler's SchedulerServiceException.
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {
}
