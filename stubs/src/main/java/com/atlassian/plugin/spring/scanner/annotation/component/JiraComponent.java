// Stand-in for atlassian-spring-scanner's @JiraComponent: a component created only in Jira.
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JiraComponent {
    String value() default "";
}
