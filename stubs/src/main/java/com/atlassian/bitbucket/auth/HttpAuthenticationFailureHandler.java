// Stand-in for Bitbucket's HttpAuthenticationFailureHandler: a plug-in's answer to a failed login.
package com.atlassian.bitbucket.auth;

import java.io.IOException;

import javax.servlet.ServletException;

public interface HttpAuthenticationFailureHandler {
    /** @return true when the handler has answered the request */
    boolean onAuthenticationFailure(HttpAuthenticationFailureContext context) throws ServletException, IOException;
}
