// Stand-in for Jira's XsrfCheckResult.
package com.atlassian.jira.security.xsrf;

public record XsrfCheckResult(boolean isValid) {
}
