/*
 * Builds the host-relative and absolute URLs that a product's SSO service needs, and decides
 * whether a request for the host's login page should go to the SSO start URL instead. Subclasses
 * supply the login page path through getRelativeDefaultLoginPageUrl. Every method reads the
 * current ConfigurationData from the shared RunningConfiguration at call time, so a reload applies
 * from the next request on. The login decision runs in a fixed order: path parameters are refused,
 * then the cases that keep the page, then the user-agent and destination exclusion lists, and only
 * then the query with relay state and IdP id is built.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.servlet.InvalidUrlException;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The flow shared by the product services; they add their login and logout paths.
 */
public abstract class AbstractSamlSsoService implements SamlSsoService {
    private static final Logger logger = LoggerFactory.getLogger(AbstractSamlSsoService.class);
    /**
     * Source of the host's base URL in both relative and absolute form.
     */
    protected final ApplicationProperties applicationProperties;
    /**
     * Kept as a reference and asked for its data on each call, never copied, so the service
     * follows configuration reloads.
     */
    private final RunningConfiguration runningConfiguration;
    private final IdpByRequestHeaderSelector idpByRequestHeaderSelector;

    // The SAML engine, cluster notification, renderer, response ID store, trackers and cleanup take
    // no part in the shared flow.
    protected AbstractSamlSsoService(SAMLWrapper samlWrapper, RunningConfiguration runningConfiguration, ApplicationProperties applicationProperties, ClusterNotificator clusterNotificator, TemplateRenderer templateRenderer, ResponseIDStore responseIdStore, AuthenticationTrackerRepository trackerRepository, IdpByRequestHeaderSelector idpByRequestHeaderSelector, CleanupJobScheduler cleanupJobScheduler) {
        this.runningConfiguration = runningConfiguration;
        this.applicationProperties = applicationProperties;
        this.idpByRequestHeaderSelector = idpByRequestHeaderSelector;
    }

    @Override
    public String getRelativeBaseUrl() {
        // SAL's relative mode gives the base path without scheme and host, which starts every
        // relative URL built here.
        return applicationProperties.getBaseUrl(UrlMode.RELATIVE);
    }

    @Override
    public String getBaseUrl() {
        return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
    }

    @Override
    public String getRelativeInitiateSSOUrl() {
        // Appending the SSO path to the relative base keeps a host's context path in the start
        // URL.
        return getRelativeBaseUrl() + Defaults.SSO_LOGIN_URL;
    }

    @Override
    public RunningConfiguration getRunningConfiguration() {
        return runningConfiguration;
    }

    @Override
    public String getRedirectURL(HttpServletRequest request, String rawRedirectUrl, AuthenticationTracker tracker) {
        ConfigurationData config = runningConfiguration.getConfigurationData();
        // Both base URL forms go to RedirectChecker together with the configured blocked strings,
        // and the configured default redirect is put under the relative base to form the fallback
        // target.
        return RedirectChecker.getRedirectURL(config.redirectCheckerBlockedStrings, config.skipBaseUrlCheck, getBaseUrl(),
                getRelativeBaseUrl(), rawRedirectUrl, getRelativeBaseUrl() + config.defaultRedirectUrl, tracker);
    }

    @Override
    public String getRelativeRedirectUrlForLogin(HttpServletRequest request) throws TimeoutExceededException, InvalidUrlException {
        return getRelativeRedirectUrlForLogin(request, getRelativeDefaultLoginPageUrl());
    }

    /**
     * Sends the host's login page to SSO when the configuration says so.
     *
     * @return Null if the login page stays, else the url to redirect to
     */
    public String getRelativeRedirectUrlForLogin(HttpServletRequest request, String defaultLoginPage) throws TimeoutExceededException, InvalidUrlException {
        // Read once so that every check in this call sees the same configuration, even if load()
        // swaps it meanwhile.
        ConfigurationData config = runningConfiguration.getConfigurationData();
        // Path parameters (";...") are refused before anything reads the path
        if (config.blockUrlsWithPathParameters && request.getRequestURI().contains(";")) {
            // The check looks at the whole raw request URI, so a ";" anywhere in the path counts.
            throw new InvalidUrlException("URLs with path parameters are not allowed: " + StringUtil.sanitize(request.getRequestURI()));
        }
        // Only the page goes to SSO; the password form posted from it reaches the host, and a
        // signed-in user keeps the page
        if (!request.getServletPath().equals(defaultLoginPage) || "POST".equals(request.getMethod()) || !config.redirectToSso
                || (config.nossoEnabled && request.getParameter("nosso") != null) || isLoggedInUser(request)) {
            // Null tells the caller to render the login page. Presence of nosso is enough: a bare
            // "?nosso" yields an empty string, not null, and still keeps the page.
            return null;
        }
        // Read once, because the destination is used both for the exclusion check and for the
        // relay state.
        String destination = request.getParameter("os_destination");
        // A request without a User-Agent header, or without os_destination, never matches here.
        if (containsAny(request.getHeader("User-Agent"), config.nonSsoUserAgents, Defaults.NON_SSO_USER_AGENTS)
                || containsAny(destination, config.nonSsoDestinations, Defaults.NON_SSO_DESTINATIONS)) {
            logger.debug("Non-SSO user agent or destination, keeping the login page");
            return null;
        }
        // Holds "&name=value" pairs, and the leading "&" is cut off when the URL is built.
        String query = "";
        // After SSO the user goes to the destination, never back to the login page
        if (destination != null && !matchesDefaultLoginPageUrl(destination)) {
            query += "&" + Defaults.DEFAULT_RELAYSTATE_PARAMETER + "=" + encode(RedirectChecker.adjustOsDestinationIfNecessary(destination));
        }
        String idpId = idpByRequestHeaderSelector.getIdpId(request);
        if (idpId != null) {
            query += "&idp=" + encode(idpId);
        }
        // With neither destination nor IdP the plain start URL comes back. With only the IdP id
        // "corp" it becomes the start URL followed by "?idp=corp".
        return getRelativeInitiateSSOUrl() + (query.isEmpty() ? "" : "?" + query.substring(1));
    }

    /**
     * This is a substring match against the configured entries followed by the defaults split on
     * the list separator. Empty entries are skipped because "" is contained in every string and
     * would match everything.
     */
    private static boolean containsAny(String value, List<String> configured, String defaults) {
        return value != null && Stream.concat(configured.stream(), Arrays.stream(defaults.split(Defaults.LIST_SEPARATOR)))
                .anyMatch(entry -> !entry.isEmpty() && value.contains(entry));
    }

    /**
     * Form encoding: "a b/c" becomes "a+b%2Fc".
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * This is an exact string match, so a destination of the login path with a query appended does
     * not count and is relayed.
     */
    protected boolean matchesDefaultLoginPageUrl(@Nonnull String path) {
        return path.equals(getRelativeDefaultLoginPageUrl());
    }

    /**
     * Compared against the request's servlet path to recognise the login page.
     */
    protected abstract String getRelativeDefaultLoginPageUrl();

    /**
     * All five product flags return false in this class, so a subclass that does not override its
     * own flag is not seen as that product.
     */
    public boolean isJira() {
        return false;
    }

    public boolean isJiraServiceDesk() {
        return false;
    }

    public boolean isConfluence() {
        return false;
    }

    public boolean isBamboo() {
        return false;
    }

    public boolean isBitbucket() {
        return false;
    }
}
