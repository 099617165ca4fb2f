/*
 * Clears the stored OAuth authorization of a single connector on a GET request. The connector is
 * chosen by the "connectorId" query parameter. The flow mirrors the authorization callback: a
 * sysadmin check, then a parameter check, then a lookup through the connector service and a type
 * test. Every result is rendered as a page with a matching HTTP status. On success the page tells
 * the user to reload the connector page, so that the reset state shows there.
 */
package de.priritor.usersync.impl.oauth;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.OAuthConnector;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ResetOauthServlet extends AbstractOAuthServlet {

	private static final Logger logger = LoggerFactory.getLogger(ResetOauthServlet.class);
	private final PrivilegeChecker privilegeChecker;
	private final ConnectorService connectorService;

	@Inject
	public ResetOauthServlet(PrivilegeChecker privilegeChecker, ConnectorService connectorService, @ComponentImport TemplateRenderer templateRenderer) {
		super(templateRenderer, "/resetOauthAuthorization.vm");
		this.privilegeChecker = privilegeChecker;
		this.connectorService = connectorService;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		// Prevents caching, so a repeated request reaches the servlet and runs the reset again
		// instead of showing a stored page.
		resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		try {
			// Runs before the parameter is read. A non-admin gets 403 and no connector is loaded
			// or changed.
			privilegeChecker.checkSysAdmin(req);
		} catch (InsufficientUserPrivilegeException e) {
			renderErrorPage(HttpServletResponse.SC_FORBIDDEN, "You don't have the required privileges to do this operation.", resp);
			return;
		}
		String connectorId = req.getParameter("connectorId");

		if (connectorId == null) {
			renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "connectorId is missing", resp);
			return;
		}

		try {
			Connector<?> loadedConnector = connectorService.getConnectorByUniqueId(connectorId).getConnector();

			// Any OAuthConnector qualifies here, not only the authorization-code kind the callback
			// servlet requires. A null connector or one of another type gets 400 and nothing is
			// reset.
			if (!(loadedConnector instanceof OAuthConnector)) {
				renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Connector is no OAuthConnector", resp);
			} else {
				OAuthConnector connector = (OAuthConnector) loadedConnector;
				// This is the only state change in this servlet, and it happens before the success
				// page is rendered.
				connector.resetAuthorization();
				renderPage(HttpServletResponse.SC_OK, true, "Authorization was successfully reset. Please close this window and reload the connector page.", resp);
			}
		} catch (ConnectorNotFoundException e) {
			renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Connector was not found", resp);
		} catch (ConnectorFactoryNotAvailableException e) {
			logger.warn("Connector Factory is not available", e);
			renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Connector Factory not available", resp);
		} catch (ConfigurationFailedException e) {
			logger.warn("Connector Configuration failed", e);
			renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Connector Configuration failed", resp);
		}
	}
}
