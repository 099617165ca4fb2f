/*
 * Base for the plug-in's servlets. GET and POST both go to the subclass's processRequest, and
 * shared helpers render templates into the response. The SSO service, the renderer and the running
 * configuration are held for subclasses. The configuration is taken from the service once, at
 * construction.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the plug-in's servlets: GET and POST both go to processRequest.
 */
public abstract class BasicServlet extends HttpServlet {
    protected final SamlSsoService samlSsoService;
    protected final TemplateRenderer renderer;
    protected final RunningConfiguration runningConfiguration;

    protected BasicServlet(SamlSsoService samlSsoService, TemplateRenderer renderer) {
        this.samlSsoService = samlSsoService;
        this.renderer = renderer;
        // Taken once in the constructor, so getRunningConfiguration must already work when a
        // servlet is built.
        this.runningConfiguration = samlSsoService.getRunningConfiguration();
    }

    public abstract void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET and POST behave the same, so the IdP's form post and plain links reach the same
        // code.
        processRequest(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processRequest(req, resp);
    }

    /**
     * Shows the error page template with the message.
     */
    protected void sendGeneralError(HttpServletResponse response, int status, String message) throws IOException {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("message", message);
        // The status is set before anything is written, since it cannot change once the response
        // is committed.
        response.setStatus(status);
        renderPage(response, runningConfiguration.getErrorPageTemplate(), ctx);
    }

    protected void renderPage(HttpServletResponse response, String template, Map<String, Object> ctx) throws IOException {
        // The content type is set before getWriter is called, so the UTF-8 charset applies to the
        // writer. The page is rendered to a string first, then written in one go.
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().write(renderer.renderFragment(template, ctx));
    }
}
