/*
 * Serves the URL the browser reaches after the additional authentication, turning a confirmed,
 * successful authentication into a WebSudo session and then redirecting. It first resolves the
 * destination parameter through the SSO service's redirect logic, using the tracker stored in the
 * session. It redirects at once when WebSudo is disabled or already active. Otherwise the token
 * from the query is mapped to a status id, and that status must exist, be confirmed, be successful
 * and belong to this session. A failed check answers with 400 or 401 through sendGeneralError
 * instead of redirecting.
 */
package com.priritor.atlasplugins.samlsso.websudo;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.servlet.BasicServlet;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;

import de.priritor.commons.util.StringUtil;
import de.priritor.samlauth.api.AdditionalAuthenticationService;
import de.priritor.samlauth.api.AdditionalAuthenticationStatus;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WebSudoServlet extends BasicServlet {

	private static final Logger logger = LoggerFactory.getLogger(WebSudoServlet.class);

	private final AdditionalAuthenticationService additionalAuthenticationService;
	private final WebSudoService webSudoService;
	private final AuthenticationTrackerRepository trackerRepository;

	@Inject
	public WebSudoServlet(SamlSsoService samlSsoService, AuthenticationTrackerRepository trackerRepository,
		AdditionalAuthenticationService additionalAuthenticationService, WebSudoService webSudoService,
		@ComponentImport TemplateRenderer renderer) {
		super(samlSsoService, renderer);
		this.additionalAuthenticationService = additionalAuthenticationService;
		this.webSudoService = webSudoService;
		this.trackerRepository = trackerRepository;
	}

	@Override
	public void processRequest(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		// getSession(false) avoids creating a session; without an existing one there is no tracker
		// or authentication to check, so the request fails with 400.
		HttpSession session = request.getSession(false);
		if (session == null) {
			sendGeneralError(response, HttpServletResponse.SC_BAD_REQUEST, "There is no active session.");
			return;
		}

		String notSanitizedWebSudoDestinationParameter = request.getParameter("webSudoDestination");

		if (logger.isDebugEnabled()) {
			logger.debug("webSudoDestination-parameter is {}", StringUtil.sanitize(notSanitizedWebSudoDestinationParameter));
		}

		// The cast assumes the attribute, when set, is a String; another type would throw
		// ClassCastException.
		String trackerIdAttr = (String) session.getAttribute("tracker");
		// Using sanitized tracker id here. Even if we get a malicious tracker id, the getOrCreateNewTracker() method
		// will create a new, fresh tracker instead.
		AuthenticationTracker tracker = trackerRepository.getOrCreateNewTracker(StringUtil.sanitize(trackerIdAttr));

		// The raw parameter and the tracker go through getRedirectURL, and its result is the
		// target of every redirect below.
		String webSudoDestination = samlSsoService.getRedirectURL(request, notSanitizedWebSudoDestinationParameter, tracker);

		if (logger.isDebugEnabled()) {
			logger.debug("Websudo Destination is {}", StringUtil.sanitize(webSudoDestination));
		}

		// Checked before any token lookup, so with WebSudo off the request redirects even without
		// a valid token.
		if (!webSudoService.isEnabled()) {
			logger.debug("Websudo is not enabled");
			response.sendRedirect(webSudoDestination);
			return;
		}

		// An already valid WebSudo session also short-circuits, so revisiting the URL after
		// success just redirects.
		if (webSudoService.hasValidSession(session)) {
			logger.debug("Websudo is already active");
			response.sendRedirect(webSudoDestination);
			return;
		}

		String token = request.getParameter("token");

		String statusId = webSudoService.getStatusId(token);

		// A token that maps to no status id ends with 401, and the token is echoed in the message.
		if (statusId == null) {
			sendGeneralError(response, HttpServletResponse.SC_UNAUTHORIZED, "Could not find an AdditionalAuthenticationResult for token " + token);
			return;
		}

		AdditionalAuthenticationStatus additionalAuthenticationStatus = additionalAuthenticationService.getStatus(statusId);
		if (additionalAuthenticationStatus == null) {
			sendGeneralError(response, HttpServletResponse.SC_UNAUTHORIZED, "Could not find an AdditionalAuthenticationResult for with id " + statusId);
			return;
		}

		// Confirmation and success are checked separately, so an unfinished authentication and a
		// failed one get different messages; a failure also carries the service's status message.
		if (!additionalAuthenticationStatus.isConfirmed()) {
			sendGeneralError(response, HttpServletResponse.SC_UNAUTHORIZED, "The additional authentication was not confirmed.");
			return;
		}

		if (!additionalAuthenticationStatus.isSuccess()) {
			sendGeneralError(response, HttpServletResponse.SC_UNAUTHORIZED, "The additional authentication was NOT successful: " + additionalAuthenticationStatus.getStatusMessage());
			return;
		}

		// Rejects a status whose authentication is not tied to this request's session, so a token
		// cannot simply be redeemed from another browser session.
		if (! additionalAuthenticationService.isSameSession(additionalAuthenticationStatus, request, true)) {
			sendGeneralError(response, HttpServletResponse.SC_UNAUTHORIZED, "The authentication happened in a different session");
			return;
		}

		// Reached only after every check above passes. The session is started before sendRedirect,
		// since the redirect commits the response.
		webSudoService.startSession(request, response);
		logger.debug("Started WebSudo-Session");
		response.sendRedirect(webSudoDestination);
	}
}
