// Stand-in for atlassian-scheduler's JobDetails.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;

public interface JobDetails {
    JobId getJobId();
}
