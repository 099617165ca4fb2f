// Stand-in for atlassian-event's @EventListener: marks a method that takes events of its parameter's type.
package com.atlassian.event.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EventListener {
}
