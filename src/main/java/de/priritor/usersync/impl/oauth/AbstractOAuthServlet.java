/*
 * Gives the OAuth servlets one way to answer: set the HTTP status, declare UTF-8 HTML and render
 * the template fixed at construction with a success flag and a message. An error page is the same
 * render with success false.
 */
package de.priritor.usersync.impl.oauth;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the OAuth servlets' requests with a page rendered from their template.
 */
public abstract class AbstractOAuthServlet extends HttpServlet {

	private static final Logger logger = LoggerFactory.getLogger(AbstractOAuthServlet.class);

	/**
	 * Transient keeps the renderer out of the Java serialization that HttpServlet, being
	 * Serializable, would otherwise include.
	 */
	private final transient TemplateRenderer templateRenderer;
	private final String templateName;

	protected AbstractOAuthServlet(TemplateRenderer templateRenderer, String templateName) {
		this.templateRenderer = templateRenderer;
		this.templateName = templateName;
	}

	protected void renderErrorPage(int status, String message, HttpServletResponse resp) {
		renderPage(status, false, message, resp);
	}

	protected void renderPage(int status, boolean success, String message, HttpServletResponse resp) {
		resp.setStatus(status);
		resp.setContentType("text/html;charset=UTF-8");
		Map<String, Object> context = new HashMap<>();
		context.put("success", success);
		context.put("message", message);
		try {
			// A write failure is only logged, so callers never see an exception; the status set
			// above still stands.
			templateRenderer.render(templateName, context, resp.getWriter());
		} catch (IOException e) {
			logger.warn("Could not render {}", templateName, e);
		}
	}
}
