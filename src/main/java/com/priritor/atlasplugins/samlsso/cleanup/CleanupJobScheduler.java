/*
 * Keeps one interval-based cleanup job scheduled cluster-wide, in step with the plugin
 * configuration. As a configuration listener, it reschedules the job under a fixed JobId on each
 * update and unschedules it when the configuration is cleared. The job uses the interval from the
 * configuration and a randomised first-run delay. On construction it also unschedules jobs still
 * registered under a legacy runner key. The listener is removed when the bean is destroyed.
 */
package com.priritor.atlasplugins.samlsso.cleanup;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfigurationListener;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

@Component
public class CleanupJobScheduler implements PluginConfigurationListener, DisposableBean {
	private final static Logger logger = LoggerFactory.getLogger(CleanupJobScheduler.class);
	/**
	 * Used only to draw the jitter added to the first-run time.
	 */
	private final static Random RANDOM = new SecureRandom();
	private static final int MIN_DELAY = 15 * 1000; // 15 seconds
	private static final int MAX_JITTER = 10 * 1000; // up to 10 seconds

	private final SchedulerService schedulerService;
	private final RunningConfiguration pluginConfiguration;
	private final JobId jobId;

	@Inject
	public CleanupJobScheduler(@ComponentImport SchedulerService schedulerService, RunningConfiguration pluginConfiguration) {
		jobId = JobId.of("com.atlassian.atlasplugins.samlsso.cleanup.cleanupjob");
		this.schedulerService = schedulerService;
		this.pluginConfiguration = pluginConfiguration;
		pluginConfiguration.addListener(this);

		// The constructor does not schedule the current job itself; that happens in
		// scheduleCleanup, which configurationUpdated calls.
		stopOldScheduledJobs();
	}

	@Override
	public void destroy() {
		logger.debug("Removing listener from PluginConfiguration");
		pluginConfiguration.removeListener(this);
	}

	public void scheduleCleanup() {
		// nextInt excludes its bound, so the first run lands between 15 and just under 25 seconds
		// from now.
		int jitter = RANDOM.nextInt(MAX_JITTER);
		Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);

		// Minutes are converted to milliseconds in int arithmetic: 60 minutes gives 3,600,000.
		int intervalInMillis = (pluginConfiguration.getTrackerCleanupIntervalInMinutes() * 60 * 1000);

		// Scheduling again with the same JobId replaces the earlier schedule, so repeated
		// configuration updates still leave a single job.
		final JobConfig jobConfig = JobConfig.forJobRunnerKey(CleanupJobRunner.JOB_RUNNER_KEY)
				.withSchedule(Schedule.forInterval(intervalInMillis, firstRun))
				.withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);

		try {
			logger.info("Scheduling Cleanup Job {} with the interval {}, first run is {} ", jobId, intervalInMillis, firstRun);
			schedulerService.scheduleJob(jobId, jobConfig);
		} catch (SchedulerServiceException e) {
			// The failure is logged and not rethrown, so a configuration update still completes
			// even when no cleanup job is scheduled.
			logger.error("Scheduling cleanup job failed!", e);
		}
	}

	public void stopCleanupSchedule() {
		logger.info("Unscheduling Cleanup Job {}", jobId);
		schedulerService.unscheduleJob(jobId);
	}

	@Override
	public void configurationUpdated() {
		scheduleCleanup();
	}

	@Override
	public void configurationCleared() {
		stopCleanupSchedule();
	}

	// Removes cleanup jobs left over from the compatibility plugin scheduler
	public void stopOldScheduledJobs() {
		try {
			// Jobs are looked up by the legacy runner key rather than by jobId, so every leftover
			// job under that key is removed, whatever its id.
			List<JobDetails> oldJobs = schedulerService.getJobsByJobRunnerKey(JobRunnerKey.of("CompatibilityPluginScheduler.JobRunnerKey.com.resolution.atlasplugins.samlsso.cleanup.CleanupJobHandler"));
			if (oldJobs.isEmpty()) {
				logger.info("No old cleanup jobs found");
			} else {
				oldJobs.forEach(jobDetails -> {
					schedulerService.unscheduleJob(jobDetails.getJobId());
					logger.debug("Unscheduled old cleanup job {}", jobDetails.getJobId());
				});
			}
		} catch (Exception e) {
			// Every exception is caught here, so a scheduler problem cannot make construction of
			// this bean fail.
			logger.warn("Unscheduling old cleanup jobs failed", e);
		}
	}
}
