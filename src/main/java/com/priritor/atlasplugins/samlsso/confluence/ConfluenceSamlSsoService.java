/*
 * Supplies the Confluence-specific pieces of the shared SAML SSO service: the login page paths,
 * the logout redirect rule and the logged-in check. Everything else is handed to
 * AbstractSamlSsoService through the constructor. Logout detection looks only at each request's
 * servlet path and the logout parameter. Both Confluence logout forms lead to the plugin's logout
 * servlet under the relative base url. Any other request yields null, so no redirect happens.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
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

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Provide Confluence custom behaviour
 */
@ConfluenceComponent("samlSsoService")
@ExportAsService(SamlSsoService.class)
public class ConfluenceSamlSsoService extends AbstractSamlSsoService {
    /**
     * Used only to answer isLoggedInUser.
     */
    private final AuthenticatorHook authenticatorHook;

    @Inject
    public ConfluenceSamlSsoService(SAMLWrapper samlWrapper, @Qualifier("pluginConfiguration") RunningConfiguration pluginConfiguration, @ConfluenceImport ApplicationProperties applicationProperties, AuthenticatorHook authenticatorHook, @Qualifier("clusterNotificator") ClusterNotificator clusterNotificator, @ConfluenceImport TemplateRenderer templateRenderer, ResponseIDStore responseIdStore, AuthenticationTrackerRepository authenticationTrackerRepository, IdpByRequestHeaderSelector idpByRequestHeaderSelector, CleanupJobScheduler cleanupJobScheduler) {
        super(samlWrapper, pluginConfiguration, applicationProperties, clusterNotificator, templateRenderer, responseIdStore, authenticationTrackerRepository, idpByRequestHeaderSelector, cleanupJobScheduler);
        this.authenticatorHook = authenticatorHook;
    }

    @Override
    public String getRelativeNossoLoginPageUrl() {
        // Example: with a relative base url of /wiki this gives /wiki/login.action?nosso.
        return getRelativeBaseUrl() + getRelativeDefaultLoginPageUrl() + "?nosso";
    }

    @Override
    protected String getRelativeDefaultLoginPageUrl() {
        // A path relative to the base url. It is prefixed with getRelativeBaseUrl for the nosso
        // url, and compared unprefixed against the servlet path in the logout check.
        return "/login.action";
    }

    /**
     * @return Null if no redirect is needed, else the url to redirect to
     */
    @Override
    public String getRelativeRedirectUrlForLogout(HttpServletRequest httpServletRequest) {
        String servletPath = httpServletRequest.getServletPath();

        // Matches only when the servlet path is exactly /login.action and logout equals "true",
        // case-sensitive. For example, logout=TRUE or a missing parameter falls through. The null
        // check comes first so that equals is never called on a missing value.
        if (servletPath.equals(getRelativeDefaultLoginPageUrl()) && httpServletRequest.getParameter("logout") != null && httpServletRequest.getParameter("logout").equals("true")) {
            return getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
        } else if (servletPath.equals("/logout.action")) { // alternative logout path to
            // login.action?logout=true
            return getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
        } else {
            // Any other path, including /login.action without logout=true, gets no logout
            // redirect.
            return null;
        }
    }

    @Override
    public boolean isLoggedInUser(HttpServletRequest httpServletRequest) {
        // Delegates entirely to the hook; no Confluence-specific logic is added here.
        return authenticatorHook.isLoggedInUser(httpServletRequest);
    }

    @Override
    public boolean isConfluence() {
        // Always true in this class.
        return true;
    }
}
