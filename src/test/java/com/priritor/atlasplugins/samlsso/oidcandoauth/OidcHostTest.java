/*
 * Drives a started host and its IdP over HTTP, as a browser would, to check OIDC sign-in,
 * re-authentication that leads into WebSudo, the status endpoint of an additional authentication,
 * and the IdP configuration validator. One host is started before all tests and stopped after
 * them. Each test instance has its own cookie-keeping HttpClient, so sessions stay apart between
 * tests. signIn follows the plug-in's redirect to the IdP, submits the login form, and posts the
 * returned code and state to the callback, keeping that body in a static field so a test can
 * replay it. Other tests take beans from the host's context to create trackers and tokens directly
 * and to run the validator.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData.UserUpdateMethod;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.validation.OidcIdpConfigurationDataValidator;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.websudo.WebSudoService;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.samlauth.api.AdditionalAuthenticationService;

import host.HostRunner;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sign-in, re-authentication with WebSudo and the IdP validation on the started host with its IdP. */
class OidcHostTest {
    /**
     * Shared by all tests; created in start and stopped in stop.
     */
    private static HostRunner host;
    /**
     * Form body of the latest callback post made by signIn, kept so a test can send the same
     * answer a second time.
     */
    private static String lastCallback;
    /**
     * Built anew for each test method under JUnit's default per-method lifecycle, so each test
     * begins with an empty cookie jar and no signed-in session.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void start() throws Exception {
        host = HostRunner.start("jira", 0);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /**
     * Sends a GET, or a POST when body is non-null, and returns the text body. The client was
     * built without a redirect policy, so redirects are not followed, which is why callers read
     * Location headers.
     */
    private static HttpResponse<String> send(HttpClient client, String url, String body, String contentType) throws Exception {
        // Paths starting with a slash are resolved against the host's base URL; absolute URLs,
        // such as the IdP's authorize address, are used as given.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("/") ? host.getBaseUrl() + url : url));
        if (body != null) {
            // contentType is only read here, so callers pass null for both body and type when
            // sending a GET.
            request.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Returns the first capture group of the first match. If nothing matches, the test fails with
     * the whole text as its message, so a changed page shows up in the report.
     */
    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), text);
        return matcher.group(1);
    }

    /** Starts at the plug-in, types the user at the IdP's login form and posts its answer back, as the browser does. */
    private static HttpResponse<String> signIn(HttpClient client, String ssoPath, String user) throws Exception {
        // The plug-in answers with a redirect to the IdP; orElseThrow fails the test if no
        // Location header comes back.
        String authorize = send(client, ssoPath, null, null).headers().firstValue("Location").orElseThrow();
        // Posting the user name to the authorize URL fills the IdP's login form; the answer is a
        // form carrying code, state and the callback action.
        String form = send(client, authorize, "username=" + user + "&claims=", "application/x-www-form-urlencoded").body();
        // state is URL-encoded because it can hold characters such as the colon in a
        // reauthentication state like t:REAUTHENTICATE; code is sent as found.
        lastCallback = "code=" + find("name=\"code\" value=\"([^\"]+)\"", form)
                + "&state=" + URLEncoder.encode(find("name=\"state\" value=\"([^\"]+)\"", form), StandardCharsets.UTF_8);
        // The form's action is the plug-in callback. Its response is what the tests check: a
        // redirect, a confirmation page or an error status.
        return send(client, find("action=\"([^\"]+)\"", form), lastCallback, "application/x-www-form-urlencoded");
    }

    /**
     * Asks the admin REST resource to start WebSudo for an admin page. The JSON answer carries
     * authenticationUrl, where re-authentication starts, and afterAuthenticationUrl, which is
     * visited once it is done.
     */
    private JsonNode triggerWebSudo() throws Exception {
        return new ObjectMapper().readTree(send(client, "/rest/samlsso-admin/1.0/websudo", "{\"webSudoDestination\": \"/secure/admin/ViewApplicationProperties.jspa\"}", "application/json").body());
    }

    @Test
    void signsInThroughTheIdp() throws Exception {
        // RelayState names where to land after sign-in; the callback must redirect there on the
        // host's base URL.
        HttpResponse<String> callback = signIn(client, "/plugins/servlet/samlsso?RelayState=/browse/TST-1", "alice");
        assertEquals(302, callback.statusCode());
        assertEquals(host.getBaseUrl() + "/browse/TST-1", callback.headers().firstValue("Location").orElseThrow());
        // The cookie jar now holds the host session, so the dashboard shows alice signed in.
        assertTrue(send(client, "/secure/Dashboard.jspa", null, null).body().contains("Logged in as alice."));
        // The finished authentication takes no second answer
        assertEquals(400, send(client, "/plugins/servlet/samlsso/oidc", lastCallback, "application/x-www-form-urlencoded").statusCode());
    }

    @Test
    void startsWebSudoAfterReauthentication() throws Exception {
        // A normal sign-in comes first, so re-authentication starts from a user who already has a
        // session.
        signIn(client, "/plugins/servlet/samlsso", "alice");
        JsonNode trigger = triggerWebSudo();
        // Signing in again at authenticationUrl as the same user ends on a confirmation page
        // instead of a redirect.
        String confirmationPage = signIn(client, trigger.get("authenticationUrl").asText(), "alice").body();
        assertTrue(confirmationPage.contains("Start WebSudo session"), confirmationPage);
        // Posting the page's confirmToken confirms the re-authentication. The response is ignored;
        // the effect is checked through afterAuthenticationUrl.
        send(client, "/plugins/servlet/samlsso/oidc", "confirmToken=" + find("name=\"confirmToken\" value=\"([^\"]+)\"", confirmationPage), "application/x-www-form-urlencoded");
        String afterAuthenticationUrl = trigger.get("afterAuthenticationUrl").asText();
        HttpResponse<String> webSudo = send(client, afterAuthenticationUrl, null, null);
        // orElse puts the body into the failure message when no redirect comes back.
        assertEquals(host.getBaseUrl() + "/secure/admin/ViewApplicationProperties.jspa", webSudo.headers().firstValue("Location").orElse(webSudo.body()));
        // The token's session marker is gone, so only the host's WebSudo session lets this pass again
        assertEquals(302, send(client, afterAuthenticationUrl, null, null).statusCode());
    }

    @Test
    void answersTheStatusOfAnAdditionalAuthentication() throws Exception {
        signIn(client, "/plugins/servlet/samlsso", "alice");
        String authenticationUrl = triggerWebSudo().get("authenticationUrl").asText();
        // The tracker id is the text after tracker= in authenticationUrl; 8 is the length of that
        // key.
        String statusUrl = "/rest/samlsso-admin/1.0/additionalauth/status/" + authenticationUrl.substring(authenticationUrl.indexOf("tracker=") + 8);
        // Before the IdP has answered, the status reports done as false.
        assertFalse(new ObjectMapper().readTree(send(client, statusUrl, null, null).body()).get("done").asBoolean());
        // Another user comes back from the IdP
        assertEquals(401, signIn(client, authenticationUrl, "bob").statusCode());
        // The refused callback finishes the tracker: done, not successful, with a message about
        // the other user.
        JsonNode status = new ObjectMapper().readTree(send(client, statusUrl, null, null).body());
        assertTrue(status.get("done").asBoolean());
        assertFalse(status.get("success").asBoolean());
        assertTrue(status.get("statusMessage").asText().startsWith("Another user"));
        // An id that no tracker has gets 404 instead of a status.
        assertEquals(404, send(client, "/rest/samlsso-admin/1.0/additionalauth/status/unknown", null, null).statusCode());
    }

    @Test
    void webSudoServletRefusesAndConfirmationsAreRedeemedOnce() throws Exception {
        // Beans come straight from the host's context, so trackers and tokens can be made and
        // changed without a round trip through the IdP.
        AuthenticationTrackerRepository trackers = host.getContext().getBean(AuthenticationTrackerRepository.class);
        AdditionalAuthenticationService service = host.getContext().getBean(AdditionalAuthenticationService.class);
        WebSudoService webSudoService = host.getContext().getBean(WebSudoService.class);
        AuthenticationTracker tracker = trackers.create();
        String confirmToken = service.createConfirmToken(tracker.getTrackerId());
        // A confirm token works once; the second confirm with the same token returns false.
        assertTrue(service.confirm(confirmToken));
        assertFalse(service.confirm(confirmToken));

        String webSudoUrl = "/plugins/servlet/samlsso/websudo?webSudoDestination=/secure/admin&token=";
        String token = webSudoService.createToken(tracker.getTrackerId());
        // This client has no host session cookie yet, and the servlet answers 400.
        assertEquals(400, send(client, webSudoUrl + token, null, null).statusCode());
        // Visiting the dashboard gives the client a session cookie, so the later calls get past
        // the 400 and reach the token checks.
        send(client, "/secure/Dashboard.jspa", null, null);
        assertEquals(401, send(client, webSudoUrl + "unknown", null, null).statusCode());
        // Each step changes the one tracker to reach the next rule. A FAILED status is reported as
        // not successful. REAUTHENTICATED, with the confirmation made above, reaches the session
        // check. Setting it unconfirmed is refused before that check.
        tracker.setStatus(Status.FAILED);
        assertTrue(send(client, webSudoUrl + token, null, null).body().contains("NOT successful"));
        tracker.setStatus(Status.REAUTHENTICATED);
        assertTrue(send(client, webSudoUrl + token, null, null).body().contains("different session"));
        tracker.setConfirmed(false);
        assertTrue(send(client, webSudoUrl + token, null, null).body().contains("not confirmed"));
    }

    /**
     * Every required field is set and points at the host's IdP under /default, so the validator
     * has only the unset wellKnownUrl left to warn about.
     */
    private static OidcIdpConfigurationData complete() {
        OidcIdpConfigurationData idp = new OidcIdpConfigurationData();
        idp.clientId = "client";
        idp.clientSecret = "secret";
        idp.authEndpoint = host.getIdpUrl() + "/default/authorize";
        idp.tokenEndpoint = host.getIdpUrl() + "/default/token";
        idp.issuer = host.getIdpUrl() + "/default";
        idp.urlForJwtKeyStore = host.getIdpUrl() + "/default/jwks";
        idp.userIdAttribute = "sub";
        return idp;
    }

    /**
     * Error texts of one field's child result; if the field has no child, getChildren().get
     * returns null and this throws.
     */
    private static List<String> errors(ValidationResult result, String field) {
        return result.getChildren().get(field).getErrors().stream().map(message -> message.getText()).toList();
    }

    @Test
    void validatesThroughTheHostContext() {
        // Taken from the host context, so it runs with the same collaborators as inside the host.
        OidcIdpConfigurationDataValidator validator = host.getContext().getBean(OidcIdpConfigurationDataValidator.class);
        ValidationResult result = validator.validate(complete(), host.getContext().getBean(RunningConfiguration.class).getConfigurationData());
        // Drops children without messages, so only fields with errors or warnings stay in the key
        // set.
        result.removeEmptyChildren();
        assertTrue(result.isValid());
        // The result is valid overall, with only a warning left on wellKnownUrl.
        assertEquals(List.of("wellKnownUrl"), List.copyOf(result.getChildren().keySet()));
        assertFalse(result.getChildren().get("wellKnownUrl").getWarnings().isEmpty());
    }

    @Test
    void validatesTheFieldRules() {
        OidcIdpConfigurationDataValidator validator = host.getContext().getBean(OidcIdpConfigurationDataValidator.class);
        // An almost empty configuration with a few wrong values breaks one rule in each field
        // listed below.
        OidcIdpConfigurationData idp = new OidcIdpConfigurationData();
        idp.authEndpoint = "not a url";
        idp.scopes = List.of();
        idp.responseMode = "";
        // fetchUserInfo with no userinfo endpoint set gives userInfoEndpoints its error.
        idp.fetchUserInfo = true;
        idp.userUpdateMethod = UserUpdateMethod.SAML;
        idp.attributeTransformations = List.of(new AttributeTransformationConfig("email", null));
        ValidationResult result = validator.validate(idp, new ConfigurationData());
        for (String field : Arrays.asList("clientId", "clientSecret", "authEndpoint", "tokenEndpoint", "issuer", "urlForJwtKeyStore",
                "userIdAttribute", "userInfoEndpoints", "scopes", "userUpdateMethod", "responseMode")) {
            // Exactly one error per field; a field with no child result makes errors throw.
            assertEquals(1, errors(result, field).size(), field);
        }
        // attributeTransformations is checked on its child directly.
        assertEquals(1, result.getChildren().get("attributeTransformations").getErrors().size());

        idp = complete();
        // A scope list without openid at the front is refused.
        idp.scopes = List.of("profile");
        idp.fetchUserInfo = true;
        // Only the ftp address is reported; the http IdP userinfo endpoint passes.
        idp.userInfoEndpoints = List.of(host.getIdpUrl() + "/default/userinfo", "ftp://nowhere");
        idp.userUpdateMethod = UserUpdateMethod.CONNECTOR;
        // A connector id the host does not know is an error; the id of a connector the host has
        // clears it.
        idp.userUpdateConnectorId = "unknown";
        result = validator.validate(idp, new ConfigurationData());
        assertEquals(List.of("You must add openid as the first scope!"), errors(result, "scopes"));
        assertEquals(List.of("Not a valid http(s) url: ftp://nowhere"), errors(result, "userInfoEndpoints"));
        assertEquals(1, errors(result, "userUpdateConnectorId").size());
        idp.userUpdateConnectorId = "entra-sample";
        assertFalse(validator.validate(idp, new ConfigurationData()).getChildren().containsKey("userUpdateConnectorId"));
    }
}
