// Stand-in for atlassian-scheduler's JobRunnerRequest (no member is read).
package com.atlassian.scheduler;

public interface JobRunnerRequest {
}
