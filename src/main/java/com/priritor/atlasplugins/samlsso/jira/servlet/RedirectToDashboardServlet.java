/*
 * Answers a request with a redirect to the dashboard under the instance's relative base URL. The
 * selectPageId parameter is carried over only when it parses as an integer; otherwise the request
 * goes to the default page.
 */
package com.priritor.atlasplugins.samlsso.jira.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.servlet.BasicServlet;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectToDashboardServlet extends BasicServlet {

    private final String secureDashboardPath;
    private final String defaultDashboardPath;

    @Inject
    public RedirectToDashboardServlet(SamlSsoService samlSsoService, TemplateRenderer renderer) {
	super(samlSsoService, renderer);
	// Both targets are built once here, so every later request reuses the base URL read at
	// construction.
	String relativeBaseUrl = samlSsoService.getRelativeBaseUrl();
	secureDashboardPath = relativeBaseUrl + "/secure/Dashboard.jspa";
	defaultDashboardPath = relativeBaseUrl + "/default.jsp";
    }

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp)
	    throws ServletException, IOException {
	String pageId = req.getParameter("selectPageId");
	String redirectUrl = buildRedirectUrl(pageId);

	// Keeps caches from storing the redirect, so each request reaches this servlet and gets a
	// freshly built target.
	resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
	resp.sendRedirect(redirectUrl);
    }

    private String buildRedirectUrl(String unsafePageId) {
	// With no parameter the user lands on the plain dashboard, not the default page.
	if (unsafePageId == null) {
	    return secureDashboardPath;
	}

	try {
	    // Only the parsed int is appended, so the value is normalised: "0012" gives
	    // selectPageId=12, while "abc", "12x" or "99999999999" (beyond int range) throw and go to
	    // default.jsp.
	    int parsedPageId = Integer.parseInt(unsafePageId);
	    return secureDashboardPath + "?selectPageId=" + parsedPageId;
	} catch (NumberFormatException ex) {
	    return defaultDashboardPath;
	}

    }
}
