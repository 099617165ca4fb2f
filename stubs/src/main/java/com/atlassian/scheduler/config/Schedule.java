// Stand-in for atlassian-scheduler's Schedule (interval schedules only).
package com.atlassian.scheduler.config;

import java.util.Date;

public record Schedule(long intervalInMillis, Date firstRunTime) {
    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        return new Schedule(intervalInMillis, firstRunTime);
    }
}
