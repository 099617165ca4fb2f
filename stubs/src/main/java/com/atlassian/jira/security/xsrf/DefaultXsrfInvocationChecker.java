// Stand-in for Jira's DefaultXsrfInvocationChecker: compares the atl_token parameter with the session's token.
package com.atlassian.jira.security.xsrf;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DefaultXsrfInvocationChecker {
    public static final String TOKEN_KEY = "atlassian.xsrf.token";

    public XsrfCheckResult checkWebRequestInvocation(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        String token = request.getParameter("atl_token");
        return new XsrfCheckResult(session != null && token != null && Objects.equals(token, session.getAttribute(TOKEN_KEY)));
    }
}
