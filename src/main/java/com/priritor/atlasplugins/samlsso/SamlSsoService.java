package com.priritor.atlasplugins.samlsso;

import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.servlet.InvalidUrlException;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import javax.servlet.http.HttpServletRequest;

/**
 * The product's SSO service: URLs, login and logout routing, redirect checking.
 */
public interface SamlSsoService {
    /**
     * The base URL in relative form; the SSO login and redirect URLs are built on it.
     */
    String getRelativeBaseUrl();

    String getBaseUrl();

    /**
     * The relative base URL followed by the SSO login path.
     */
    String getRelativeInitiateSSOUrl();

    String getRelativeNossoLoginPageUrl();

    String getRedirectURL(HttpServletRequest request, String rawRedirectUrl, AuthenticationTracker tracker);

    /**
     * @return Null if no redirect is needed, else the url to redirect to
     */
    String getRelativeRedirectUrlForLogin(HttpServletRequest request) throws TimeoutExceededException, InvalidUrlException;

    /**
     * @return Null if no redirect is needed, else the url to redirect to
     */
    String getRelativeRedirectUrlForLogout(HttpServletRequest request);

    /**
     * When true, the login page is kept rather than being sent to SSO.
     */
    boolean isLoggedInUser(HttpServletRequest request);

    RunningConfiguration getRunningConfiguration();
}
