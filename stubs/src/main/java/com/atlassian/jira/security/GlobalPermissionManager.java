// Stand-in for Jira's GlobalPermissionManager (taken by the Jira service, no member called).
package com.atlassian.jira.security;

public interface GlobalPermissionManager {
}
