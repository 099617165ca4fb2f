// Stand-in for atlassian-scheduler's JobRunnerKey.
package com.atlassian.scheduler.config;

public record JobRunnerKey(String key) {
    public static JobRunnerKey of(String key) {
        return new JobRunnerKey(key);
    }
}
