// Stand-in for atlassian-spring-scanner's @ConfluenceComponent: a component created only in Confluence.
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfluenceComponent {
    String value() default "";
}
