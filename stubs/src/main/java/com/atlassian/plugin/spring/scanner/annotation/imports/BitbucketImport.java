// Stand-in for atlassian-spring-scanner's @BitbucketImport: marks a host service the component takes.
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface BitbucketImport {
    String value() default "";
}
