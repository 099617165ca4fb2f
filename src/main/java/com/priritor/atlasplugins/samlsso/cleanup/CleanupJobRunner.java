/*
 * Runs the periodic cleanup that deletes authentication trackers and stored SAML response IDs
 * older than their configured retention. The runner registers itself with the scheduler as soon as
 * it is constructed, under a key built from its class name, and unregisters when the bean is
 * destroyed. CleanupJobScheduler schedules its job against that same key. Each run reads both
 * retention settings afresh from the running configuration and converts them to seconds and
 * milliseconds respectively. It reports success once both cleanups return.
 */
package com.priritor.atlasplugins.samlsso.cleanup;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.responseidstore.ActiveObjectsResponseIdStore;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

@Component
public class CleanupJobRunner implements JobRunner, DisposableBean {
	private final static Logger logger = LoggerFactory.getLogger(CleanupJobRunner.class);
	/**
	 * Public so that CleanupJobScheduler can build its JobConfig against this same runner;
	 * changing the key would disconnect scheduled jobs from this runner.
	 */
	public final static JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(CleanupJobRunner.class.getCanonicalName());
	
	private final RunningConfiguration pluginConfiguration;
	private final SAMLAuthenticationTrackerRepository<?> trackerRepository;
	private final ActiveObjectsResponseIdStore responseIdStore;
	private final SchedulerService schedulerService;
	
	@Inject
	public CleanupJobRunner(RunningConfiguration pluginConfiguration, SAMLAuthenticationTrackerRepository<?> trackerRepository, ActiveObjectsResponseIdStore responseIdStore, @ComponentImport SchedulerService schedulerService) {
		this.pluginConfiguration = pluginConfiguration;
		this.trackerRepository = trackerRepository;
		this.responseIdStore = responseIdStore;
		this.schedulerService = schedulerService;
		// All fields are assigned before registration, so a job dispatched right after registering
		// finds them set.
		schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
		
		logger.info("Created and registered CleanupJobRunner");		
	}
	
	@Override
	public void destroy() {
		logger.debug("Unregistering JobRunner {}", JOB_RUNNER_KEY);
		schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
	}
	
	@Nullable
	@Override
	public JobRunnerResponse runJob(@Nonnull JobRunnerRequest jobRunnerRequest) {
		// The calculation uses int arithmetic: 24 hours gives 24 × 60 × 60 = 86,400 seconds.
		int trackerMaxAgeInSeconds = pluginConfiguration.getTrackerStorageHours() * 60 * 60;
		logger.debug("Starting AuthenticationTrackerRepository-cleanup, removing all trackers older than {} seconds", trackerMaxAgeInSeconds);
		trackerRepository.cleanup(trackerMaxAgeInSeconds);

		logger.debug("Starting ResponseId-cleanup, removing all response Ids older than {} hours", pluginConfiguration.getResponseIdStorageIntervalInHours());

		// The cast to long happens before multiplying, because in int anything above about 596
		// hours would overflow; 48 hours gives 172,800,000 ms.
		long responseIdStorageTimeInMilliseconds = (long)pluginConfiguration.getResponseIdStorageIntervalInHours() * 60L * 60L * 1000L;
		responseIdStore.cleanup(responseIdStorageTimeInMilliseconds);
		logger.debug("Cleanup task is done.");

		return JobRunnerResponse.success();
	}
}
