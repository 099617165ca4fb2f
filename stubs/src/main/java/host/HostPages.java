// Host stand-in: the product's own pages as plain placeholders (login, logout, logout confirmation, dashboard),
// and the front filter through which request.getRemoteUser() answers the user signed in to the session.
package host;

import com.atlassian.bitbucket.auth.HttpAuthenticationFailureContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationFailureHandler;
import com.atlassian.jira.security.xsrf.DefaultXsrfInvocationChecker;
import com.atlassian.seraph.auth.DefaultAuthenticator;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HostPages extends HttpServlet {
    private final String product;
    private final String loginPage;
    private final List<String> logoutPages;
    private final List<String> dashboardPages;
    private final Map<String, HostServices.HostUser> users;
    private final List<HttpAuthenticationFailureHandler> failureHandlers;

    public HostPages(String product, String version, Map<String, HostServices.HostUser> users, List<HttpAuthenticationFailureHandler> failureHandlers) {
        this.product = product;
        this.users = users;
        this.failureHandlers = failureHandlers;
        int major = Integer.parseInt(version.split("\\.")[0]);
        String bambooLogin = major <= 5 ? "/userlogin!default.action" : major < 10 ? "/userlogin!doDefault.action" : "/userlogin.action";
        loginPage = Map.of("jira", "/login.jsp", "confluence", "/login.action", "bamboo", bambooLogin, "bitbucket", "/login").get(product);
        logoutPages = Map.of("jira", List.of("/logout", "/secure/Logout!default.jspa", "/secure/Logout.jspa"),
                "confluence", List.of("/logout.action"), "bamboo", List.of("/userLogout.action", "/logout.action"),
                "bitbucket", List.of("/j_atl_security_logout")).get(product);
        dashboardPages = product.equals("jira") ? List.of("/secure/Dashboard.jspa", "/default.jsp") : List.of("/");
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String path = request.getServletPath();
        HttpSession session = request.getSession();
        String user = request.getRemoteUser();
        String destination = request.getParameter("os_destination");
        if (path.equals(loginPage) && request.getMethod().equals("POST")) {
            String name = request.getParameter("os_username");
            HostServices.HostUser known = name == null ? null : users.get(name);
            if (known != null && known.password.equals(request.getParameter("os_password"))) {
                session.setAttribute(DefaultAuthenticator.LOGGED_IN_KEY, name);
                response.sendRedirect(destination == null || destination.isEmpty() ? dashboardPages.get(0) : destination);
            } else if (!failureHandled(request, response, name)) {
                page(response, "Log in", "<p>Wrong user name or password.</p>" + loginForm(destination));
            }
        } else if (path.equals(loginPage)) {
            page(response, "Log in", loginForm(destination));
        } else if (logoutPages.contains(path)) {
            session.invalidate();
            page(response, "Logged out", "<p>You are logged out. <a href=\"" + loginPage + "\">Log in again</a></p>");
        } else if (path.equals("/logoutconfirm.jsp") && product.equals("jira")) {
            page(response, "Log out", "<p>Log out? <a href=\"/secure/Logout!default.jspa?atl_token=" + token(session) + "\">Log out</a></p>");
        } else if (dashboardPages.contains(path)) {
            page(response, "Dashboard", "<p>" + (user == null ? "Not logged in." : "Logged in as " + user + ".") + "</p>"
                    + (product.equals("jira") ? "<p>atl_token: <code id=\"atl_token\">" + token(session) + "</code></p>" : "")
                    + "<p><a href=\"" + loginPage + "\">Log in</a> <a href=\"" + logoutPages.get(0) + "\">Log out</a></p>");
        } else {
            response.sendError(404);
        }
    }

    /** Bitbucket hands a failed login to the plug-ins' failure handlers until one answers it. */
    private boolean failureHandled(HttpServletRequest request, HttpServletResponse response, String name) throws IOException, ServletException {
        Exception failure = new Exception("Wrong user name or password");
        HttpAuthenticationFailureContext context = new HttpAuthenticationFailureContext() {
            public HttpServletRequest getRequest() {
                return request;
            }

            public HttpServletResponse getResponse() {
                return response;
            }

            public String getUsername() {
                return name;
            }

            public Exception getAuthenticationException() {
                return failure;
            }
        };
        for (HttpAuthenticationFailureHandler handler : failureHandlers) {
            if (handler.onAuthenticationFailure(context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The XSRF token lives only in the session here, while Jira also hands it to the browser in
     * the atlassian.xsrf.token cookie.
     */
    private static String token(HttpSession session) {
        if (session.getAttribute(DefaultXsrfInvocationChecker.TOKEN_KEY) == null) {
            session.setAttribute(DefaultXsrfInvocationChecker.TOKEN_KEY, UUID.randomUUID().toString());
        }
        return (String) session.getAttribute(DefaultXsrfInvocationChecker.TOKEN_KEY);
    }

    private String loginForm(String destination) {
        return "<form method=\"post\" action=\"" + loginPage + "\">User <input name=\"os_username\"> Password <input type=\"password\" name=\"os_password\">"
                + (destination == null ? "" : "<input type=\"hidden\" name=\"os_destination\" value=\"" + destination.replace("\"", "&quot;") + "\">")
                + "<button>Log in</button></form>";
    }

    private void page(HttpServletResponse response, String title, String body) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<html><head><title>" + title + " - " + product + " (host stand-in)</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    /** First filter of every request: the host's sign-in state as request.getRemoteUser(). */
    public static class SignedInUserFilter implements Filter {
        public void init(FilterConfig filterConfig) {
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            chain.doFilter(new HttpServletRequestWrapper(httpRequest) {
                @Override
                public String getRemoteUser() {
                    // Only getRemoteUser is answered from the session in this stub;
                    // getUserPrincipal still comes from the container, whereas the products' own
                    // login filters answer both for the signed-in user.
                    HttpSession session = httpRequest.getSession(false);
                    return session == null ? null : (String) session.getAttribute(DefaultAuthenticator.LOGGED_IN_KEY);
                }
            }, response);
        }

        public void destroy() {
        }
    }
}
