// Stand-in for Seraph's DefaultAuthenticator: the session key under which the host keeps the signed-in user.
package com.atlassian.seraph.auth;

public class DefaultAuthenticator {
    public static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";
}
