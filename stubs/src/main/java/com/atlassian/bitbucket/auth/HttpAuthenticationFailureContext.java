// Stand-in for Bitbucket's HttpAuthenticationFailureContext: what the host keeps about a failed login.
package com.atlassian.bitbucket.auth;

public interface HttpAuthenticationFailureContext {
    String getUsername();

    Exception getAuthenticationException();
}
