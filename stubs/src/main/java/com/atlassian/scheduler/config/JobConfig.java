// Stand-in for atlassian-scheduler's JobConfig.
package com.atlassian.scheduler.config;

public record JobConfig(JobRunnerKey jobRunnerKey, Schedule schedule) {
    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey, null);
    }

    public JobConfig withSchedule(Schedule schedule) {
        return new JobConfig(jobRunnerKey, schedule);
    }

    public JobConfig withRunMode(RunMode runMode) {
        // Ignores the run mode, unlike atlassian-scheduler, whose withRunMode returns a copy
        // carrying it.
        return this;
    }
}
