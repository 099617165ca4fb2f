package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.seraph.auth.DefaultAuthenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Signs users in and out as the host keeps it: the user name in the session.
 */
@Component
public class AuthenticatorHook {
    private static final Logger logger = LoggerFactory.getLogger(AuthenticatorHook.class);

    public boolean isLoggedInUser(HttpServletRequest request) {
        // getSession(false) keeps the check from creating a session for anonymous requests.
        HttpSession session = request.getSession(false);
        return session != null && session.getAttribute(DefaultAuthenticator.LOGGED_IN_KEY) != null;
    }

    public void login(HttpServletRequest request, HttpServletResponse response, String username) {
        // This attribute alone marks the sign-in; isLoggedInUser reads nothing else.
        request.getSession(true).setAttribute(DefaultAuthenticator.LOGGED_IN_KEY, username);
        logger.debug("Logged in user {}", username);
    }

    /**
     * Ends the session, as the host's own logout does, so that no mark of the sign-in outlives it.
     */
    public void logout(HttpServletRequest request, HttpServletResponse response) {
        // No session is created just to be ended; without one there is nothing to sign out.
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }
}
