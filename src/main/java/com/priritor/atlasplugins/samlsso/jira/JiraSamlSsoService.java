/*
 * Supplies the Jira-specific pieces of the shared SAML SSO service: login page paths, service desk
 * detection, the logged-in check and the logout redirect. A request to one of Jira's logout paths
 * is sent straight to the plugin's logout servlet only when its atl_token passes Jira's XSRF
 * check. A missing token, a failed check or a null checker sends the user to /logoutconfirm.jsp
 * instead. The XSRF checker and the confirm page path are both set once in the constructor and
 * kept for the service's life.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.DefaultXsrfInvocationChecker;
import com.atlassian.jira.security.xsrf.XsrfCheckResult;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Specific service for Jira.
 */
@JiraComponent("samlSsoService")
@ExportAsService(SamlSsoService.class)
public class JiraSamlSsoService extends AbstractSamlSsoService {
    private static final Logger logger = LoggerFactory.getLogger(JiraSamlSsoService.class);
    private final AuthenticatorHook authenticatorHook;
    private final JiraServiceDeskDetector jiraServiceDeskDetector;
    private final DefaultXsrfInvocationChecker xsrfInvocationChecker;

    private final String logoutConfirmPage;

    @Inject
    public JiraSamlSsoService(SAMLWrapper samlWrapper, @Qualifier("pluginConfiguration") RunningConfiguration pluginConfiguration, @JiraImport ApplicationProperties applicationProperties, AuthenticatorHook authenticatorHook, @Qualifier("clusterNotificator") ClusterNotificator clusterNotificator, JiraServiceDeskDetector jiraServiceDeskDetector, @JiraImport TemplateRenderer templateRenderer, ResponseIDStore responseIdStore, AuthenticationTrackerRepository authenticationTrackerRepository, IdpByRequestHeaderSelector idpByRequestHeaderSelector, @JiraImport GlobalPermissionManager globalPermissionManager, @JiraImport PermissionManager permissionManager, CleanupJobScheduler cleanupJobScheduler) {
        super(samlWrapper, pluginConfiguration, applicationProperties, clusterNotificator, templateRenderer, responseIdStore, authenticationTrackerRepository, idpByRequestHeaderSelector, cleanupJobScheduler);
        this.authenticatorHook = authenticatorHook;
        // Logged at debug level, once per construction of the service.
        logger.debug("Jira Version is {}", applicationProperties.getVersion());
        this.jiraServiceDeskDetector = jiraServiceDeskDetector;

        // Used to validate the atl_token of logout requests
        xsrfInvocationChecker = ComponentLocator.getComponent(DefaultXsrfInvocationChecker.class);

        // Relative to the base url. Each confirmation fallback in the logout check appends it to
        // getRelativeBaseUrl.
        logoutConfirmPage = "/logoutconfirm.jsp";
    }


    /*
     * Returns true for a logged in user
     */
    @Override
    public boolean isLoggedInUser(HttpServletRequest httpServletRequest) {
        // Delegates entirely to the hook; no Jira-specific logic is added here.
        return authenticatorHook.isLoggedInUser(httpServletRequest);
    }

    @Override
    public String getRelativeNossoLoginPageUrl() {
        // Example: with a relative base url of /jira this yields /jira/login.jsp?nosso.
        return getRelativeBaseUrl() + getRelativeDefaultLoginPageUrl() + "?nosso";
    }

    @Override
    protected String getRelativeDefaultLoginPageUrl() {
        return "/login.jsp";
    }

    @Override
    public boolean isJira() {
        return true;
    }

    @Override
    public boolean isJiraServiceDesk() {
        // Asks the detector on every call; this class keeps no copy of the answer.
        return jiraServiceDeskDetector.isJiraServiceDesk();
    }

    /**
     * @return Null if no redirect is needed, else the url to redirect to
     */
    @Override
    public String getRelativeRedirectUrlForLogout(HttpServletRequest httpServletRequest) {
        // Only the servlet path selects a logout request. /secure/Logout!default.jspa is matched
        // with contains, while /logout and /secure/Logout.jspa must match exactly. The atl_token
        // is read separately as a request parameter.
        String servletPath = httpServletRequest.getServletPath();

        // Assigned on every branch inside the logout-path block, so it is never null when that
        // block returns.
        String forwardUrlWhenLoggedOut = null;
        // If path is /secure/Logout!default.jspa?atl_token=XYZ or /logout or /secure/Logout.jspa
        if (servletPath.contains("/secure/Logout!default.jspa") || servletPath.equals("/logout") || servletPath.equals("/secure/Logout.jspa")) {
            // With a valid atl_token the user is forwarded to our logout servlet,
            // otherwise to the logout confirmation page, which forwards to our
            // logout servlet after the user confirms.

            // 1.) Check if we have an atl_token param
            String atlToken = httpServletRequest.getParameter("atl_token");
            // Without a token the XSRF check is not attempted at all, and the user goes straight
            // to the confirm page.
            if (atlToken != null) {
                // 2.) Validate token
                if (xsrfInvocationChecker == null) {
                    // A null checker still leads to the confirmation page, so the user is not
                    // logged out directly.
                    logger.error("XsrfInvocationChecker was null, that should not happen. Falling back to ask for confirmation for logout");
                    forwardUrlWhenLoggedOut = getRelativeBaseUrl() + logoutConfirmPage;
                } else {
                    // The check is given the whole request, not atlToken; atlToken only decides
                    // whether the check runs.
                    XsrfCheckResult ret = xsrfInvocationChecker.checkWebRequestInvocation(httpServletRequest);
                    if (ret.isValid()) {
                        logger.debug("atl_token was valid, redirecting to logout");
                        // This is the only branch that skips the confirmation page.
                        forwardUrlWhenLoggedOut = getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
                    } else {
                        logger.debug("atl_token was NOT valid, redirecting to /logoutconfirm.jsp");
                        forwardUrlWhenLoggedOut = getRelativeBaseUrl() + logoutConfirmPage;
                    }
                }
            } else {
                logger.debug("atl_token was null, redirecting to logoutconfirm.jsp");
                forwardUrlWhenLoggedOut = getRelativeBaseUrl() + logoutConfirmPage;
            }
            // Example: /secure/Logout!default.jspa with a valid token returns the base url plus
            // /plugins/servlet/samlsso/logout. /logout without a token returns the base url plus
            // /logoutconfirm.jsp.
            return forwardUrlWhenLoggedOut;
        }

        // Any path outside the three logout paths gets null, meaning no redirect.
        return null;
    }
}
