// Stand-in for atlassian-scheduler's JobRunnerResponse.
package com.atlassian.scheduler;

public class JobRunnerResponse {
    public static JobRunnerResponse success() {
        return new JobRunnerResponse();
    }
}
