/*
 * Signs the user out through AuthenticatorHook, then renders the configured logged-out page. The
 * page gets links to the login page without SSO and to the SSO start.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /plugins/servlet/samlsso/logout: signs the user out and shows the logged-out page.
 */
public class LogoutServlet extends BasicServlet {
    private final AuthenticatorHook authenticatorHook;

    @Inject
    public LogoutServlet(SamlSsoService samlSsoService, TemplateRenderer renderer, AuthenticatorHook authenticatorHook) {
        super(samlSsoService, renderer);
        this.authenticatorHook = authenticatorHook;
    }

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Logout runs before anything is written, while the response headers can still change.
        authenticatorHook.logout(req, resp);
        Map<String, Object> ctx = new HashMap<>();
        // loginurl and ssourl are the variables the logged-out template receives. Both are
        // relative URLs from the service.
        ctx.put("loginurl", samlSsoService.getRelativeNossoLoginPageUrl());
        ctx.put("ssourl", samlSsoService.getRelativeInitiateSSOUrl());
        renderPage(resp, runningConfiguration.getLoggedOutPageTemplate(), ctx);
    }
}
