// Stand-in for Bitbucket's HttpAuthenticationFailureContext: what the host keeps about a failed login.
package com.atlassian.bitbucket.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpAuthenticationFailureContext {
    HttpServletRequest getRequest();

    HttpServletResponse getResponse();

    String getUsername();

    Exception getAuthenticationException();
}
