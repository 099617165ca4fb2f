/*
 * Renders the page shown after a failed Bitbucket login. The template context gets a login link
 * that bypasses SSO and the SSO start URL. When the session holds an authentication failure
 * context, the context also gets the user id, the exception message and its stack trace; otherwise
 * a generic explanatory message is used.
 */
package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.bitbucket.auth.HttpAuthenticationFailureContext;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.servlet.BasicServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.exception.ExceptionUtils;

public class BitbucketAuthenticationErrorServlet extends BasicServlet {
	private static final long serialVersionUID = 1L;

	@Inject
	public BitbucketAuthenticationErrorServlet(BitbucketSamlSsoService samlSsoService, TemplateRenderer templateRenderer) {
		super(samlSsoService, templateRenderer);
	}

	@Override
	public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Map<String, Object> ctx = new HashMap<>();
		ctx.put("loginurl", samlSsoService.getRelativeNossoLoginPageUrl());
		ctx.put("ssourl", samlSsoService.getRelativeInitiateSSOUrl());

		// getSession(false) looks for an existing session without creating one just to find the
		// failure context.
		HttpSession session = req.getSession(false);
		HttpAuthenticationFailureContext failureContext = session == null ? null : (HttpAuthenticationFailureContext)session.getAttribute("failureContext");
		if(failureContext != null) {
			ctx.put("userid", failureContext.getUsername());
			Exception authenticationException = failureContext.getAuthenticationException();
			ctx.put("message", authenticationException.getMessage());
			ctx.put("stacktrace", ExceptionUtils.getStackTrace(authenticationException));

			// Removing the attribute after reading it makes the details one-shot, so a reload of
			// this page falls back to the generic message.
			session.removeAttribute("failureContext");
		}
		else {
			ctx.put("message", "The login failed for an unknown reason. Maybe you hit refresh on this error page, or you probably do not have permission to access Bitbucket. Please try again to login by clicking on the login link or the Bitbucket logo, or contact your administrator if the issue persists.");
		}

		// The template text is read from the running configuration on each request, and the page
		// is written as UTF-8 HTML.
		String result = renderer.renderFragment(runningConfiguration.getErrorPageTemplate(), ctx);
		resp.setContentType("text/html;charset=utf-8");
		resp.getWriter().write(result);
	}
}
