// Stand-in for Jira's PermissionManager (taken by the Jira service, no member called).
package com.atlassian.jira.security;

public interface PermissionManager {
}
