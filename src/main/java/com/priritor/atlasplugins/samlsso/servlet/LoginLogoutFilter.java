/*
 * Servlet filter on the host's login and logout pages. It asks SamlSsoService first for a logout
 * redirect and, only if there is none, for a login redirect. With a target it redirects; otherwise
 * the request passes down the chain. A refused URL ends the request with 400. An IdP selection
 * timeout is only logged and falls back to the host's page.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.priritor.atlasplugins.samlsso.SamlSsoService;

import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On the host's login and logout pages: sends logouts to the SSO logout and logins to SSO as the
 * product's service decides; else the host's page is shown.
 */
public class LoginLogoutFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(LoginLogoutFilter.class);
    private final SamlSsoService samlSsoService;

    @Inject
    public LoginLogoutFilter(SamlSsoService samlSsoService) {
        this.samlSsoService = samlSsoService;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        // These casts throw ClassCastException for a non-HTTP request.
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        // Logout is checked first, outside the try, so a logout redirect wins and the login lookup
        // is never made.
        String redirectUrl = samlSsoService.getRelativeRedirectUrlForLogout(request);
        try {
            if (redirectUrl == null) {
                redirectUrl = samlSsoService.getRelativeRedirectUrlForLogin(request);
            }
        } catch (InvalidUrlException e) {
            // The chain is not called, so the host's page is not shown for a refused URL.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        } catch (TimeoutExceededException e) {
            // redirectUrl stays null, so the host's login page is shown instead of an SSO
            // redirect. Only this text is logged, not the exception.
            logger.warn("Selecting the IdP by request header took too long, showing the login page");
        }
        if (redirectUrl != null) {
            response.sendRedirect(redirectUrl);
        } else {
            chain.doFilter(req, resp);
        }
    }

    /**
     * Nothing to set up or release; the service comes in through the constructor.
     */
    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
