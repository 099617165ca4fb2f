/*
 * Handles the browser's return from an OAuth authorization step. After confirming that the caller
 * is a system administrator, it reads the "code" and "state" query parameters and looks up the
 * connector whose unique id arrives in "state". It then asks that connector to exchange the code
 * for an access token. Every outcome is written as a page through the inherited render methods,
 * with an HTTP status that matches the cause. The checks run in a fixed order: privileges, then
 * presence of state, then connector type, then presence of code.
 */
package de.priritor.usersync.impl.oauth;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.AbstractOAuthAuthorizationCodeConnector;
import de.priritor.usersync.spi.Connector;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OauthServlet extends AbstractOAuthServlet {

	private static final Logger logger = LoggerFactory.getLogger(OauthServlet.class);

	private final PrivilegeChecker privilegeChecker;
	private final ConnectorService connectorService;

	@Inject
	public OauthServlet(PrivilegeChecker privilegeChecker, ConnectorService connectorService, @ComponentImport TemplateRenderer templateRenderer) {
		super(templateRenderer, "/oauthAuthorization.vm");
		this.privilegeChecker = privilegeChecker;
		this.connectorService = connectorService;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		// Marks the response as not cacheable, so the page answering a request that carries an
		// authorization code is not stored or replayed.
		resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		try {
			// The privilege check comes before any parameter is read, so a non-admin gets 403 and
			// no connector is ever loaded.
			privilegeChecker.checkSysAdmin(req);
		} catch (InsufficientUserPrivilegeException e) {
			renderErrorPage(HttpServletResponse.SC_FORBIDDEN, "You don't have the required privileges to do this operation.", resp);
			return;
		}

		String code = req.getParameter("code");
		String state = req.getParameter("state");

		// Only state is required before the lookup. Code is checked later, so a request with an
		// unknown id and no code reports "Connector was not found" rather than a missing code.
		if (state == null) {
			renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "state-parameter is missing", resp);
			return;
		}

		try {
			// the state parameter carries the unique id of the connector
			Connector<?> loadedConnector = connectorService.getConnectorByUniqueId(state).getConnector();

			// The instanceof test is also false for a null connector, so both a null connector and
			// a connector of another type end as 400 before code is examined.
			if (!(loadedConnector instanceof AbstractOAuthAuthorizationCodeConnector)) {
				renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Connector is no AuthorizationCodeConnector", resp);
			} else if (code == null) {
				renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Parameter code is missing in request", resp);
			} else {
				AbstractOAuthAuthorizationCodeConnector<?> connector = (AbstractOAuthAuthorizationCodeConnector<?>) loadedConnector;
				// The success page is rendered only after this call returns. If it throws
				// AccessTokenException, the handler below appends the exception message to the 500
				// page.
				connector.requestAccessToken(code);
				renderPage(HttpServletResponse.SC_OK, true, "Authorization was successful", resp);
			}
		} catch (ConnectorNotFoundException e) {
			// An unknown id counts as a client error (400). Factory and configuration failures are
			// 500 and are logged with their stack trace. Not-found and token failures are not
			// logged.
			renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Connector was not found", resp);
		} catch (ConnectorFactoryNotAvailableException e) {
			logger.warn("Connector Factory is not available", e);
			renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Connector Factory not available", resp);
		} catch (ConfigurationFailedException e) {
			logger.warn("Connector Configuration failed", e);
			renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Connector Configuration failed", resp);

		} catch (AccessTokenException e) {
			renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to request access token: " + e.getMessage(), resp);
		}

	}

}
