/*
 * Takes the IdP's answer to an OIDC sign-in, and also the confirmation post of a
 * re-authentication. The state parameter names the tracker, optionally with a re-authentication
 * suffix. Only an IN_PROGRESS tracker is accepted, and its IdP is found again by client id. The
 * code exchange and its checks happen in OidcSpecificHelpers. A normal sign-in logs the user in,
 * records the IdP and tracker in the session and redirects. A re-authentication must yield the
 * already signed-in user and ends on a confirmation page whose token comes back here. Every
 * failure goes through fail.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.Defaults;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.servlet.BasicServlet;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * /plugins/servlet/samlsso/oidc: the IdP's answer (form_post) for the tracker named by state. Signs
 * the user in, or after a re-authentication asks them to confirm; also takes that confirmation.
 */
public class OidcServlet extends BasicServlet {
    private static final Logger logger = LoggerFactory.getLogger(OidcServlet.class);
    /**
     * A state ending in this suffix marks a re-authentication, and the tracker id is the state
     * with the suffix cut off.
     */
    private static final String REAUTHENTICATE_SUFFIX = OidcSpecificHelpers.REAUTH_SEPARATOR + "REAUTHENTICATE";

    private final AuthenticationTrackerRepository trackerRepository;
    private final AuthenticatorHook authenticatorHook;
    private final AdditionalAuthenticationService additionalAuthenticationService;

    @Inject
    public OidcServlet(SamlSsoService samlSsoService, @ComponentImport TemplateRenderer renderer, AuthenticationTrackerRepository trackerRepository,
                       AuthenticatorHook authenticatorHook, AdditionalAuthenticationService additionalAuthenticationService) {
        super(samlSsoService, renderer);
        this.trackerRepository = trackerRepository;
        this.authenticatorHook = authenticatorHook;
        this.additionalAuthenticationService = additionalAuthenticationService;
    }

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A confirmToken means the post from the confirmation page, not an IdP answer, so it is
        // handled first and returns. The service decides whether the token is valid.
        String confirmToken = req.getParameter("confirmToken");
        if (confirmToken != null) {
            if (additionalAuthenticationService.confirm(confirmToken)) {
                renderConfirmationPage(resp, "Confirmed. You can close this window.", null);
            } else {
                sendGeneralError(resp, HttpServletResponse.SC_UNAUTHORIZED, "The confirmation is unknown or was already used.");
            }
            return;
        }
        String state = req.getParameter("state");
        // Example: for state "t1" + REAUTHENTICATE_SUFFIX the tracker id looked up is "t1"; a
        // plain "t1" is used as it is.
        boolean reauthenticate = state != null && state.endsWith(REAUTHENTICATE_SUFFIX);
        AuthenticationTracker tracker = trackerRepository.get(reauthenticate ? state.substring(0, state.length() - REAUTHENTICATE_SUFFIX.length()) : state, false);
        // Only a started authentication takes an answer, and only once
        if (tracker == null || tracker.getStatus() != Status.IN_PROGRESS) {
            sendGeneralError(resp, HttpServletResponse.SC_BAD_REQUEST, "The authentication is unknown, has expired or is finished.");
            return;
        }
        // The IdP is matched by client id because the tracker carries the client id, not the IdP
        // id. If several OIDC IdPs share a client id, the last one in the list wins, since the
        // loop does not stop.
        OidcRunningIdpConfiguration idp = null;
        for (CommonRunningIdpConfiguration candidate : runningConfiguration.getRunningIdpConfigurations()) {
            if (candidate instanceof OidcRunningIdpConfiguration && tracker.getClientId().equals(((OidcRunningIdpConfiguration) candidate).getClientId())) {
                idp = (OidcRunningIdpConfiguration) candidate;
            }
        }
        String code = req.getParameter("code");
        if (idp == null || code == null) {
            fail(req, resp, tracker, idp == null ? "The IdP is not configured any more." : "The IdP sent no code: " + req.getParameter("error"));
            return;
        }
        // A null claims object means the flow failed, and its message says why.
        OAuthFlowResult result = OidcSpecificHelpers.handleCodeFlow(idp, code, tracker, runningConfiguration, samlSsoService.getBaseUrl());
        if (result.getClaims() == null) {
            // fail keeps any error the exchange already recorded on the tracker, so this message
            // is used only when none is there.
            fail(req, resp, tracker, result.getMessage());
            return;
        }
        // A null user name is treated as a user unknown here.
        String userName = idp.findUserName(result.getClaims());
        if (userName == null) {
            fail(req, resp, tracker, "The user is not known here.");
            return;
        }
        // The session is created if absent, because both branches below write to it.
        HttpSession session = req.getSession(true);
        if (reauthenticate) {
            // Only the signed-in user may confirm with their re-authentication
            if (!userName.equals(req.getRemoteUser())) {
                fail(req, resp, tracker, "Another user than the signed-in one authenticated.");
                return;
            }
            // No login happens here: the user stays signed in. The tracker records who confirmed,
            // and the session attribute keyed by the tracker id marks the additional
            // authentication as done in this session.
            tracker.setUserId(userName);
            tracker.setStatus(Status.REAUTHENTICATED);
            session.setAttribute("ADDITIONALAUTH_" + tracker.getTrackerId(), true);
            // The confirm token is put into the page, and its form posts back to this servlet,
            // where the confirmToken branch handles it.
            renderConfirmationPage(resp, tracker.getConfirmationMessage(), additionalAuthenticationService.createConfirmToken(tracker.getTrackerId()));
            return;
        }
        // Login runs first. If it throws, the tracker stays IN_PROGRESS and none of the session
        // attributes below are set.
        authenticatorHook.login(req, resp, userName);
        tracker.setUserId(userName);
        tracker.setStatus(Status.AUTHENTICATED);
        // SsoServlet reads identityProvider later to choose the IdP for a re-authentication.
        session.setAttribute("identityProvider", idp.getIdpId());
        session.setAttribute("tracker", tracker.getTrackerId());
        session.setAttribute(Defaults.SESSION_ATTRIBUTE_SUCCESS, true);
        // The target comes from the relay state saved on the tracker when SsoServlet started the
        // sign-in.
        resp.sendRedirect(samlSsoService.getRedirectURL(req, tracker.getRelayState(), tracker));
    }

    /**
     * Records the message unless the tracker already holds a status message, marks the tracker
     * FAILED and the session as failed, and answers 401 with the tracker's status message. A token
     * endpoint error logged during the exchange therefore appears on the page instead of this
     * generic text.
     */
    private void fail(HttpServletRequest req, HttpServletResponse resp, AuthenticationTracker tracker, String message) throws IOException {
        // The first error names the reason best
        if (tracker.getStatusMessage() == null) {
            tracker.add(logger, Level.ERROR, message);
        }
        tracker.setStatus(Status.FAILED);
        // getSession(true) makes sure the failure flag is set even when the user had no session
        // yet.
        req.getSession(true).setAttribute(Defaults.SESSION_ATTRIBUTE_FAILURE, true);
        sendGeneralError(resp, HttpServletResponse.SC_UNAUTHORIZED, tracker.getStatusMessage());
    }

    /**
     * With a null confirmToken the page is rendered without a token, as after a successful
     * confirmation. The form action points back at this servlet.
     */
    private void renderConfirmationPage(HttpServletResponse resp, String message, String confirmToken) throws IOException {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("message", message);
        ctx.put("confirmToken", confirmToken);
        ctx.put("action", samlSsoService.getRelativeBaseUrl() + "/plugins/servlet/samlsso/oidc");
        resp.setContentType("text/html;charset=utf-8");
        renderer.render("additionalAuthenticationConfirmation.vm", ctx, resp.getWriter());
    }
}
