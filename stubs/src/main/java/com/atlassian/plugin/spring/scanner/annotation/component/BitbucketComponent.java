// Stand-in for atlassian-spring-scanner's @BitbucketComponent: a component created only in Bitbucket.
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface BitbucketComponent {
    String value() default "";
}
