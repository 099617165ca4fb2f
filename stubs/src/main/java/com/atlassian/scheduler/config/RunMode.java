// Stand-in for atlassian-scheduler's RunMode (the host stand-in has one node, so it is ignored).
package com.atlassian.scheduler.config;

public enum RunMode {
    /**
     * atlassian-scheduler also has RUN_LOCALLY.
     */
    RUN_ONCE_PER_CLUSTER
}
