// Stand-in for atlassian-spring-scanner's @BambooComponent: a component created only in Bamboo.
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface BambooComponent {
    String value() default "";
}
