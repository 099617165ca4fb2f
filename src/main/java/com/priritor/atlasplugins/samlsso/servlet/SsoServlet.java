/*
 * Starts an OIDC sign-in, or with the additional parameter a re-authentication, and hands off to
 * OidcSpecificHelpers.initiateLogin. For a sign-in the IdP comes from the idp parameter, else from
 * request headers, else the first configured IdP, and a new tracker keeps the relay state. For a
 * re-authentication the IdP comes from the session attribute OidcServlet sets, and the tracker is
 * an existing one named by the request. Only OIDC IdPs can be started. Any other IdP, or no
 * tracker, gets a 400 error page.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.Defaults;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OidcSpecificHelpers;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;

import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * /plugins/servlet/samlsso: starts the sign-in at the IdP, or with "additional" the
 * re-authentication of the signed-in user for the given tracker.
 */
public class SsoServlet extends BasicServlet {
    private final AuthenticationTrackerRepository trackerRepository;
    private final IdpByRequestHeaderSelector idpByRequestHeaderSelector;
    private final UserManager userManager;

    @Inject
    public SsoServlet(SamlSsoService samlSsoService, @ComponentImport TemplateRenderer renderer, AuthenticationTrackerRepository trackerRepository,
                      IdpByRequestHeaderSelector idpByRequestHeaderSelector, @ComponentImport UserManager userManager) {
        super(samlSsoService, renderer);
        this.trackerRepository = trackerRepository;
        this.idpByRequestHeaderSelector = idpByRequestHeaderSelector;
        this.userManager = userManager;
    }

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Any value of additional, even an empty one, switches to re-authentication.
        boolean reauthenticate = req.getParameter("additional") != null;
        String idpId;
        AuthenticationTracker tracker;
        String loginHint;
        if (reauthenticate) {
            // Re-authentication happens at the IdP the user signed in with
            HttpSession session = req.getSession(false);
            // Without a session or its identityProvider attribute, idpId stays null. A
            // re-authentication never falls back to another IdP, so it then ends on the error
            // page.
            idpId = session == null ? null : (String) session.getAttribute("identityProvider");
            // A null tracker here also ends on the error page below.
            tracker = trackerRepository.get(req.getParameter(Defaults.TRACKER_PARAMETER), false);
            // The signed-in user's e-mail becomes the login hint. Without a profile there is no
            // hint.
            UserProfile user = userManager.getUserProfile(req.getRemoteUser());
            loginHint = user == null ? null : user.getEmail();
        } else {
            idpId = req.getParameter("idp");
            try {
                // An explicit idp parameter wins over header selection. A header timeout fails the
                // whole request instead of quietly picking another IdP.
                idpId = idpId != null ? idpId : idpByRequestHeaderSelector.getIdpId(req);
            } catch (TimeoutExceededException e) {
                throw new ServletException("Selecting the IdP by request header took too long", e);
            }
            // OidcServlet later finds this tracker through the state parameter.
            tracker = trackerRepository.create();
            tracker.setRelayState(req.getParameter(Defaults.DEFAULT_RELAYSTATE_PARAMETER));
            // The hint comes from the email parameter and may be null.
            loginHint = req.getParameter("email");
        }
        List<CommonRunningIdpConfiguration> idps = runningConfiguration.getRunningIdpConfigurations();
        // Example: a sign-in with no idp parameter and no matching header, with IdPs [A, B], gives
        // A. The same with no IdPs, or a re-authentication without an idpId, gives null.
        CommonRunningIdpConfiguration idp = idpId != null ? runningConfiguration.getRunningIdpConfiguration(idpId)
                : reauthenticate || idps.isEmpty() ? null : idps.get(0);
        // instanceof is false for null, so this single check covers a missing IdP, a non-OIDC IdP
        // and a missing tracker.
        if (!(idp instanceof OidcRunningIdpConfiguration) || tracker == null) {
            sendGeneralError(resp, HttpServletResponse.SC_BAD_REQUEST, "There is no IdP or authentication to start.");
            return;
        }
        // initiateLogin produces the response; nothing is written to resp here after it.
        OidcSpecificHelpers.initiateLogin((OidcRunningIdpConfiguration) idp, resp, samlSsoService.getBaseUrl(), tracker, reauthenticate, loginHint);
    }
}
