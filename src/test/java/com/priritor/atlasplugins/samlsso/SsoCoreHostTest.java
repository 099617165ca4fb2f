/*
 * Starts embedded host instances through HostRunner and drives the SSO plug-in over HTTP and
 * through its beans. Hosts are cached per product and version in a static map and reused across
 * tests; stopHosts stops each cached host after all tests. Before each use, host() stores new
 * configuration JSON and reloads the running configuration. Each test instance gets its own
 * HttpClient with a cookie manager, so a login keeps its session for that test's later requests.
 * The client does not follow redirects, so location() can read the redirect target.
 */
package com.priritor.atlasplugins.samlsso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.SchedulerService;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobRunner;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.responseidstore.AoResponseId;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;

import host.HostRunner;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import net.java.ao.DBParam;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SsoCoreHostTest {
    private static final Map<String, HostRunner> hosts = new HashMap<>();
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    private static HostRunner host(String product, String version, String configJson) throws Exception {
        // The cache key joins product and version, so each pair gets one host that later calls
        // reuse.
        HostRunner host = hosts.get(product + version);
        if (host == null) {
            host = HostRunner.start(product, 0, version);
            hosts.put(product + version, host);
        }
        // load runs after the put so the running configuration picks up the JSON just stored.
        host.getContext().getBean(PluginSettingsFactory.class).createGlobalSettings().put(ConfigurationData.getPluginSettingsKey("config"), configJson);
        host.getContext().getBean(RunningConfiguration.class).load();
        return host;
    }

    @AfterAll
    static void stopHosts() throws Exception {
        for (HostRunner host : hosts.values()) {
            host.stop();
        }
    }

    private HttpResponse<String> send(HostRunner host, String path, String form, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path));
        // HttpRequest.Builder.headers rejects an empty array, hence the guard.
        if (headers.length > 0) {
            request.headers(headers);
        }
        // A form turns the request into a urlencoded POST; without one the builder's default GET
        // is sent.
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private String location(HostRunner host, String path, String... headers) throws Exception {
        // Strips the base URL so assertions compare host-relative paths; gives null when there is
        // no Location header.
        return send(host, path, null, headers).headers().firstValue("Location").map(url -> url.replace(host.getBaseUrl(), "")).orElse(null);
    }

    @ParameterizedTest
    @CsvSource({"jira,JiraSamlSsoService", "confluence,ConfluenceSamlSsoService", "bamboo,BambooSamlSsoService", "bitbucket,BitbucketSamlSsoService"})
    void startsInEachProduct(String product, String service) throws Exception {
        // Starts its own host without a version argument instead of using the cache, and stops it
        // in finally.
        HostRunner host = HostRunner.start(product, 0);
        try {
            // The class of the samlSsoService bean shows which product-specific service was wired.
            assertEquals(service, host.getContext().getBean("samlSsoService").getClass().getSimpleName());
            // the configuration loaded at start told the cleanup scheduler
            assertFalse(host.getContext().getBean(SchedulerService.class).getJobsByJobRunnerKey(CleanupJobRunner.JOB_RUNNER_KEY).isEmpty());
        } finally {
            host.stop();
        }
    }

    @Test
    void loginPageGoesToSsoWhenConfigured() throws Exception {
        // The second rule's nested quantifiers backtrack heavily on a long value that cannot
        // match. With regexTimeout 50, the check for 40 a's followed by ! must give up, and the
        // plain page (200) is expected instead of a redirect.
        HostRunner jira = host("jira", "10.0.0", "{\"redirectToSso\": true, \"regexTimeout\": 50, \"requestHeadersForIdpSelection\": ["
                + "{\"headerName\": \"X-Site\", \"headerValueRegex\": \"corp.*\", \"idpId\": \"corp\"},"
                + "{\"headerName\": \"X-Slow\", \"headerValueRegex\": \"((a+)+)+b\", \"idpId\": \"slow\"}]}");
        // The login destination is passed on, URL-encoded, as RelayState.
        assertEquals("/plugins/servlet/samlsso?RelayState=%2Fbrowse%2FTST-1", location(jira, "/login.jsp?os_destination=%2Fbrowse%2FTST-1"));
        // corporate matches corp.*, so the corp IdP is preselected.
        assertEquals("/plugins/servlet/samlsso?idp=corp", location(jira, "/login.jsp", "X-Site", "corporate"));
        assertEquals(200, send(jira, "/login.jsp", null, "X-Slow", "a".repeat(40) + "!").statusCode());
        // The nosso flag, that user agent and an applinks destination each keep the host's login
        // page.
        assertEquals(200, send(jira, "/login.jsp?nosso", null).statusCode());
        assertEquals(200, send(jira, "/login.jsp", null, "User-Agent", "Microsoft Office Word").statusCode());
        assertEquals(200, send(jira, "/login.jsp?os_destination=%2Fplugins%2Fservlet%2Fapplinks%2Fx", null).statusCode());
        // A path parameter on login.jsp is answered with 400.
        assertEquals(400, send(jira, "/login.jsp;x=1", null).statusCode());
        // a signed-in user keeps the host's login page
        send(jira, "/login.jsp", "os_username=bob&os_password=bob");
        // The form login above set the session cookie in this client, so the login page is served,
        // not redirected.
        assertEquals(200, send(jira, "/login.jsp", null).statusCode());
    }

    @Test
    void jiraLogoutChecksTokenAndSignsOut() throws Exception {
        HostRunner jira = host("jira", "10.0.0", "{\"redirectToSso\": true}");
        send(jira, "/login.jsp", "os_username=alice&os_password=alice");
        String dashboard = send(jira, "/secure/Dashboard.jspa", null).body();
        assertTrue(dashboard.contains("Logged in as alice"));
        // The dotall pattern replaces the whole body with the atl_token element's text.
        String token = dashboard.replaceAll("(?s).*<code id=\"atl_token\">(.*?)</code>.*", "$1");
        // A wrong token and the bare logout path both end on the confirmation page; only the right
        // token reaches the SSO logout servlet.
        assertEquals("/logoutconfirm.jsp", location(jira, "/secure/Logout!default.jspa?atl_token=wrong"));
        assertEquals("/logoutconfirm.jsp", location(jira, "/logout"));
        assertEquals("/plugins/servlet/samlsso/logout", location(jira, "/secure/Logout!default.jspa?atl_token=" + token));
        assertTrue(send(jira, "/plugins/servlet/samlsso/logout", null).body().contains("You are logged out"));
        String afterLogout = send(jira, "/secure/Dashboard.jspa", null).body();
        assertTrue(afterLogout.contains("Not logged in"));
        // the logout ended the session: none of its marks, not even its token, is left
        assertFalse(afterLogout.contains(token));
    }

    @ParameterizedTest
    @CsvSource({
        "confluence,10.0.0,/login.action?logout=true,/plugins/servlet/samlsso/logout",
        "confluence,10.0.0,/logout.action,/plugins/servlet/samlsso/logout",
        "confluence,10.0.0,/login.action?logout=no,/plugins/servlet/samlsso",
        "bamboo,10.0.0,/userLogout.action,/plugins/servlet/samlsso/logout",
        "bamboo,10.0.0,/logout.action,/plugins/servlet/samlsso/logout",
        "bamboo,10.0.0,/userlogin.action,/plugins/servlet/samlsso",
        "bamboo,10.0.0,/userlogin!doDefault.action,",
        "bamboo,9.2.1,/userlogin!doDefault.action,/plugins/servlet/samlsso",
        "bamboo,5.0,/userlogin!default.action,/plugins/servlet/samlsso",
        "bitbucket,10.0.0,/j_atl_security_logout,/plugins/servlet/samlsso/logout",
        "bitbucket,10.0.0,/login,/plugins/servlet/samlsso"})
    void productRouting(String product, String version, String path, String expected) throws Exception {
        // An empty expected cell reads as null, so that row asserts no redirect: on the newest
        // version the doDefault login path is left alone, while older versions still redirect.
        assertEquals(expected, location(host(product, version, "{\"redirectToSso\": true}"), path));
    }

    @Test
    void redirectTargetsAreChecked() throws Exception {
        HostRunner jira = host("jira", "10.0.0", "{\"defaultRedirectUrl\": \"/home\", \"redirectCheckerBlockedStrings\": [\"secret\"]}");
        SamlSsoService service = jira.getContext().getBean(SamlSsoService.class);
        AuthenticationTracker tracker = new AuthenticationTracker("t");
        // With secret blocked, a target containing it falls back to the configured /home.
        assertEquals("/home", service.getRedirectURL(null, "/browse/secret", tracker));
    }

    @Test
    void bitbucketErrorPageShowsFailureOnce() throws Exception {
        HostRunner bitbucket = host("bitbucket", "10.0.0", "{}");
        String errorPage = "/plugins/servlet/samlsso/bitbucketautherror";
        // A wrong password on the login form redirects to the error servlet.
        assertTrue(send(bitbucket, "/login", "os_username=mallory&os_password=wrong").headers().firstValue("Location").get().endsWith(errorPage));
        String page = send(bitbucket, errorPage, null).body();
        assertTrue(page.contains("mallory") && page.contains("Wrong user name or password") && page.contains("java.lang.Exception"), page);
        // The first view shows user, reason and exception class; the second shows only the
        // unknown-reason text.
        assertTrue(send(bitbucket, errorPage, null).body().contains("unknown reason"));
    }

    @Test
    void jiraRedirectsToDashboard() throws Exception {
        HostRunner jira = host("jira", "10.0.0", "{}");
        String servlet = "/plugins/servlet/samlsso/redirecttodashboard";
        // 0042 is normalised to 42, a non-numeric id goes to /default.jsp, and no id gives the
        // plain dashboard.
        assertEquals("/secure/Dashboard.jspa?selectPageId=42", location(jira, servlet + "?selectPageId=0042"));
        assertEquals("/default.jsp", location(jira, servlet + "?selectPageId=abc"));
        assertEquals("/secure/Dashboard.jspa", location(jira, servlet));
    }

    @Test
    void cleanupRemovesOldTrackersAndResponseIds() throws Exception {
        HostRunner jira = host("jira", "10.0.0", "{\"trackerStorageHours\": 1, \"responseIdStorageIntervalInHours\": 2}");
        AuthenticationTrackerRepository trackers = jira.getContext().getBean(AuthenticationTrackerRepository.class);
        ActiveObjects ao = jira.getContext().getBean(ActiveObjects.class);
        // Trackers are kept 1 hour and response ids 2 hours; ages of 59 and 61, and 119 and 121
        // minutes, sit one minute on each side of those limits.
        long minute = 60_000L;
        long now = System.currentTimeMillis();
        AuthenticationTracker young = trackers.create();
        AuthenticationTracker old = trackers.create();
        young.setLastModified(now - 59 * minute);
        old.setLastModified(now - 61 * minute);
        ao.create(AoResponseId.class, new DBParam("RESPONSE_ID", "young"), new DBParam("RECEIVED", now - 119 * minute));
        ao.create(AoResponseId.class, new DBParam("RESPONSE_ID", "old"), new DBParam("RECEIVED", now - 121 * minute));

        // Runs the job directly instead of waiting for the scheduler.
        jira.getContext().getBean(CleanupJobRunner.class).runJob(null);

        assertNotNull(trackers.get(young.getTrackerId(), false));
        assertNull(trackers.get(old.getTrackerId(), false));
        assertEquals(1, ao.find(AoResponseId.class, "RESPONSE_ID = ?", "young").length);
        assertEquals(0, ao.find(AoResponseId.class, "RESPONSE_ID = ?", "old").length);
    }
}
