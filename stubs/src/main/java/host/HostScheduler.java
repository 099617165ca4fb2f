// Host stand-in: atlassian-scheduler, running each job on a ScheduledExecutorService at its first-run date and interval.
package host;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostScheduler implements SchedulerService {
    private static final Logger logger = LoggerFactory.getLogger(HostScheduler.class);

    final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, JobConfig> jobs = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();

    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    public void scheduleJob(JobId jobId, JobConfig jobConfig) {
        unscheduleJob(jobId);
        jobs.put(jobId, jobConfig);
        long delay = Math.max(0, jobConfig.schedule().firstRunTime().getTime() - System.currentTimeMillis());
        // A zero interval makes scheduleAtFixedRate throw IllegalArgumentException here, while
        // atlassian-scheduler treats a zero interval as a job that runs once.
        futures.put(jobId, executor.scheduleAtFixedRate(() -> run(jobId, jobConfig.jobRunnerKey()), delay,
                jobConfig.schedule().intervalInMillis(), TimeUnit.MILLISECONDS));
    }

    private void run(JobId jobId, JobRunnerKey jobRunnerKey) {
        JobRunner runner = runners.get(jobRunnerKey);
        if (runner == null) {
            logger.warn("No job runner {} for job {}", jobRunnerKey, jobId);
            return;
        }
        try {
            // The request carries nothing in this stub; atlassian-scheduler passes the job id, its
            // config and the start time.
            runner.runJob(new JobRunnerRequest() {
            });
        } catch (RuntimeException e) {
            // A thrown exception would end the periodic runs.
            logger.error("Job {} failed", jobId, e);
        }
    }

    public void unscheduleJob(JobId jobId) {
        jobs.remove(jobId);
        ScheduledFuture<?> future = futures.remove(jobId);
        if (future != null) {
            future.cancel(false);
        }
    }

    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return jobs.entrySet().stream().filter(job -> job.getValue().jobRunnerKey().equals(jobRunnerKey))
                .map(job -> (JobDetails) job::getKey).collect(Collectors.toList());
    }
}
