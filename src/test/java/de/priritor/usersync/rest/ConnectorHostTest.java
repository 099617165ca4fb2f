/*
 * Starts one host for the whole class and drives it over HTTP as signed-in users, testing the
 * connector import/export resource, validation by the connector factory and the OAuth
 * authorization servlets. Each test signs in with its own cookie-keeping client, sends requests
 * through send, and checks both the JSON answers and what the host stored, through the
 * ConnectorService bean. The host and that service are static and shared, so connectors created by
 * one test stay for the others. Each test therefore uses its own uniqueIds and takes the sample
 * connector's export as a fresh template.
 */
package de.priritor.usersync.rest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.ApplicationProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.NotificationService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.builtin.azure.AzureConnectorConfigurationImpl;
import de.priritor.usersync.builtin.azure.AzureConnectorFactory;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractOAuthAuthorizationCodeConnector;

import host.HostRunner;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Connector import/export, the Entra ID connector factory and the connector OAuth servlets on the started host. */
class ConnectorHostTest {
    /**
     * GET on this path lists every connector, GET on it plus "/" and a uniqueId exports one, and
     * POST with a JSON object or array imports.
     */
    private static final String IMPORT_EXPORT = "/rest/usersync/1.0/usersync/importexport";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static HostRunner host;
    private static ConnectorService connectorService;

    @BeforeAll
    static void start() throws Exception {
        host = HostRunner.start("jira", 0);
        // Lets tests check stored effects directly instead of over HTTP.
        connectorService = host.getContext().getBean(ConnectorService.class);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /**
     * Posts the login form with the password equal to the user name and returns the client. The
     * client's own CookieManager keeps the session cookie, so every later request through it is
     * authenticated, and each call starts a new session. The login answer is not checked, so a
     * failed sign-in only shows up in later assertions.
     */
    private static HttpClient signIn(String user) throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        send(client, host.getBaseUrl() + "/login.jsp?nosso", "application/x-www-form-urlencoded", "os_username=" + user + "&os_password=" + user);
        return client;
    }

    private static HttpResponse<String> send(HttpClient client, String url, String contentType, String body) throws Exception {
        // A URL starting with "/" is resolved against the host's base URL. Absolute ones, such as
        // the authorize URL and the callback taken from a Location header, are used as given.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("/") ? host.getBaseUrl() + url : url));
        // A null body sends a GET without Content-Type; any other body, even an empty one, sends a
        // POST.
        if (body != null) {
            request.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
        }
        // HttpClient does not follow redirects by default, which lets callers read the Location
        // header of a redirect.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static ObjectNode export(HttpClient admin, String uniqueId) throws Exception {
        // An unknown uniqueId is not handled here; tests check its 404 through send instead.
        return (ObjectNode) MAPPER.readTree(send(admin, IMPORT_EXPORT + "/" + uniqueId, null, null).body());
    }

    /** the sample connector's export with other values */
    private static ObjectNode connector(HttpClient admin, String... fieldsAndValues) throws Exception {
        // The pairs are a field name, then JSON text, so a string value needs its own quotes, as
        // in "\"entra-new\"", while "5" gives a number and "null" a JSON null. An odd count throws
        // ArrayIndexOutOfBoundsException. Each call exports anew, so changes never reach the
        // stored sample.
        ObjectNode connector = export(admin, "entra-sample");
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            connector.set(fieldsAndValues[i], MAPPER.readTree(fieldsAndValues[i + 1]));
        }
        return connector;
    }

    private static JsonNode importConnectors(HttpClient admin, Object json) throws Exception {
        // toString gives the JSON text of an ObjectNode or ArrayNode, so one connector or a list
        // can be posted.
        HttpResponse<String> response = send(admin, IMPORT_EXPORT, "application/json", json.toString());
        // The body serves as the failure message. The answer is an array of validation results,
        // one per imported connector in order, hence paths starting /0/ and /1/.
        assertEquals(200, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }

    @Test
    void importsAndExportsConnectorsForSysadminsOnly() throws Exception {
        HttpClient admin = signIn("admin");
        // Asks for directory 5. The import creates a new directory instead and reports that as a
        // warning, so the real id is read back from the export.
        JsonNode created = importConnectors(admin, connector(admin, "uniqueId", "\"entra-new\"", "name", "\"New\"", "directoryId", "5"));
        long directoryId = export(admin, "entra-new").get("directoryId").asLong();
        assertEquals("Using newly created directory " + directoryId + " instead of 5", created.at("/0/children/directoryId/warnings/0/text").asText());
        // The same warning is also posted as a notification, prefixed with the connector's name
        // and a colon.
        assertTrue(host.getContext().getBean(NotificationService.class).getNotifications().stream()
                .anyMatch(n -> n.getMessage().equals("New: Using newly created directory " + directoryId + " instead of 5")));

        // findValuesAsText collects uniqueId at any depth of the exported list.
        List<String> all = MAPPER.readTree(send(admin, IMPORT_EXPORT, null, null).body()).findValuesAsText("uniqueId");
        assertTrue(all.contains("entra-sample") && all.contains("entra-new"));
        assertEquals(404, send(admin, IMPORT_EXPORT + "/unknown", null, null).statusCode());

        // alice is signed in but is not a sysadmin, so the list is refused.
        assertEquals(403, send(signIn("alice"), IMPORT_EXPORT, null, null).statusCode());
    }

    @Test
    void importBranches() throws Exception {
        HttpClient admin = signIn("admin");
        importConnectors(admin, connector(admin, "uniqueId", "\"entra-existing\""));
        // Later steps reuse and mutate this export to update the same connector.
        ObjectNode existing = export(admin, "entra-existing");
        long directoryId = existing.get("directoryId").asLong();

        // a list of two, one of them with a configuration that is not valid
        JsonNode two = importConnectors(admin, MAPPER.createArrayNode().add(connector(admin, "uniqueId", "\"entra-a\""))
                .add(connector(admin, "uniqueId", "\"entra-b\"", "name", "\"B\"", "clientId", "null")));
        assertEquals("Client ID must be set", two.at("/1/children/clientId/errors/0/text").asText());
        // The invalid configuration of entra-b still creates the connector; only the result
        // carries the error.
        assertTrue(connectorService.connectorExists("entra-a") && connectorService.connectorExists("entra-b"));

        // existing: the directory stays, an invalid configuration is not applied
        JsonNode kept = importConnectors(admin, existing.put("directoryId", 77).put("name", "Renamed"));
        assertEquals("Kept existing directory id " + directoryId + " instead of updating it to 77",
                kept.at("/0/children/directoryId/warnings/0/text").asText());
        // ObjectNode.put changes existing in place, so this import still carries directoryId 77
        // along with the null clientSecret. The null clientSecret makes it invalid, which leaves
        // the name Renamed.
        importConnectors(admin, existing.put("name", "Not applied").putNull("clientSecret"));
        assertEquals("Renamed", connectorService.getConnectorByUniqueId("entra-existing").getConnector().getName());
        assertEquals(directoryId, export(admin, "entra-existing").get("directoryId").asLong());

        // Still the same mutated node, now with an empty uniqueId as well.
        assertEquals("uniqueId must be set", importConnectors(admin, existing.put("uniqueId", "")).at("/0/children/uniqueId/errors/0/text").asText());
        // An unknown connector class is reported at the item's top level, not under a field.
        assertTrue(importConnectors(admin, connector(admin, "uniqueId", "\"x\"", "connectorClass", "\"no.such.Connector\""))
                .at("/0/errors/0/text").asText().startsWith("No connector factory is registered"));
        // A JSON object that is not a connector is refused as a whole with 400.
        assertEquals(400, send(admin, IMPORT_EXPORT, "application/json", "{\"users\": []}").statusCode());
        // One item without uniqueId rejects the whole list with 400, though the first item is
        // valid.
        assertEquals(400, send(admin, IMPORT_EXPORT, "application/json", "[" + connector(admin) + ", {\"name\": \"no id\"}]").statusCode());
    }

    @Test
    void entraIdFactoryMigratesVersion1Configurations() throws Exception {
        HttpClient admin = signIn("admin");
        importConnectors(admin, connector(admin, "uniqueId", "\"entra-v1\"", "version", "1", "attributeTransformations", "[]",
                "userAttributeMapping", "[{\"connectorFieldExpression\": \"manager.mail\", \"targetName\": \"ATTR_MANAGER\"}]"));
        // The imported version 1 configuration maps manager.mail and has no transformations.
        // Migration turns on fetchManager, raises version to 2 and adds an ATTR_ACTIVE
        // transformation.
        JsonNode migrated = export(admin, "entra-v1");
        assertTrue(migrated.get("fetchManager").asBoolean());
        assertEquals(2, migrated.get("version").asInt());
        assertEquals("ATTR_ACTIVE", migrated.at("/attributeTransformations/0/attribute").asText());
        // the factory is registered once per connector class
        assertThrows(ConnectorFactoryAlreadyRegisteredException.class, () -> new AzureConnectorFactory(connectorService,
                host.getContext().getBean(ApplicationProperties.class), new PlatformSpecificConfigDefaultsProvider()));
    }

    @Test
    void entraIdValidationMessages() throws Exception {
        // Validates through the factory bean directly, without HTTP and without storing the
        // configuration.
        AzureConnectorFactory factory = host.getContext().getBean(AzureConnectorFactory.class);
        // clientId stays unset, which gives the clientId error.
        AzureConnectorConfigurationImpl config = (AzureConnectorConfigurationImpl) factory.createEmptyConfiguration("entra-validated");
        config.setClientSecret("secret");
        // Each setter below raises one field message: tenant common, an empty graph endpoint, two
        // group types switched on and profile pictures switched on.
        config.setDirectoryTenantId("common");
        config.setGraphEndpoint("");
        config.setFetchDistributionGroups(true);
        config.setFetchOffice365GroupsNonSecurityEnabled(true);
        config.setFetchSecurityGroups(false);
        config.setFetchProfilePicture(true);
        // A stored REFRESH_TOKEN under this connector id makes validate report the old
        // authorization method as three top-level errors.
        connectorService.getConnectorStorageManager().put("entra-validated", "REFRESH_TOKEN", "legacy");
        ValidationResult result = factory.validate(config);
        // Exactly these six fields carry messages; fetchSecurityGroups set to false raises none.
        assertEquals(Set.of("clientId", "graphEndpoint", "directoryTenantId", "fetchDistributionGroups", "fetchOffice365GroupsNonSecurityEnabled",
                "fetchProfilePicture"), result.getChildren().keySet());
        ValidationMessage common = result.getChildren().get("directoryTenantId").getErrors().get(0);
        assertTrue(common.getText().endsWith("\"common\" is no longer a supported endpoint.") && common.getLink() == null);
        assertEquals("https://docs.vendor.example/go/usersync/azure/grouptypes", result.getChildren().get("fetchDistributionGroups").getWarnings().get(0).getLink());
        // the stored REFRESH_TOKEN of the old authorization method: three steps, the last one links the reset
        assertEquals(3, result.getErrors().size());
        assertEquals(host.getBaseUrl() + "/plugins/servlet/de.priritor.usersync/oauth2/resetAuthorization?connectorId=entra-validated", result.getErrors().get(2).getLink());

        // all group types off with required groups; a client id gives the tenant message its portal link
        connectorService.getConnectorStorageManager().remove("entra-validated", "REFRESH_TOKEN");
        config.setClientId("app");
        config.setFetchDistributionGroups(false);
        config.setFetchOffice365GroupsNonSecurityEnabled(false);
        config.setRequiredConnectorGroups(List.of("engineering"));
        // Mapping a target to ATTR_PROFILE_PICTURE_DATA clears the fetchProfilePicture message
        // while fetching stays on.
        config.setUserAttributeMapping(List.of(Map.of("targetName", "ATTR_PROFILE_PICTURE_DATA")));
        result = factory.validate(config);
        assertTrue(result.getWarnings().get(0).getText().startsWith("Synchronization of all Azure group types is disabled"));
        // The tenant error's link now embeds the client id app.
        assertEquals("https://portal.azure.com/#blade/Microsoft_AAD_RegisteredApps/ApplicationMenuBlade/Overview/appId/app/isMSAApp/",
                result.getChildren().get("directoryTenantId").getErrors().get(0).getLink());
        assertEquals(Set.of("directoryTenantId", "graphEndpoint"), result.getChildren().keySet());
        assertTrue(result.getErrors().isEmpty());
    }

    @Test
    void authorizesAtTheTokenEndpointAndResetsForSysadminsOnly() throws Exception {
        HttpClient admin = signIn("admin");
        // Builds the authorize URL at the sample connector's loginEndpoint. The state is the
        // connector's uniqueId, and the host's redirect path, URL-encoded, is the redirect_uri.
        String authorize = connector(admin).get("loginEndpoint").asText() + "/contoso/oauth2/v2.0/authorize?client_id=sample-client&response_type=code&state=entra-sample&redirect_uri="
                + URLEncoder.encode(host.getBaseUrl() + AbstractOAuthAuthorizationCodeConnector.REDIRECT_PATH, UTF_8);
        // The Location of the answer is the callback URL carrying the code; orElseThrow fails the
        // test when none is sent.
        String callback = send(admin, authorize, "application/x-www-form-urlencoded", "").headers().firstValue("Location").orElseThrow();
        // only a sysadmin binds the connector to the account that the code stands for
        assertEquals(403, send(signIn("alice"), callback, null, null).statusCode());
        // The refused callback stored no tokens.
        assertFalse(connectorService.getConnectorStorageManager().get("entra-sample", "OAUTH_TOKENS").isPresent());
        // The admin's callback exchanges the code and stores the tokens under OAUTH_TOKENS for the
        // connector.
        HttpResponse<String> authorized = send(admin, callback, null, null);
        assertEquals(200, authorized.statusCode());
        assertTrue(authorized.body().contains("Authorization was successful"));
        assertTrue(connectorService.getConnectorStorageManager().get("entra-sample", "OAUTH_TOKENS").isPresent());
        // the code is used up
        assertTrue(send(admin, callback, null, null).body().contains("Failed to request access token: The token endpoint answered 400"));

        String reset = "/plugins/servlet/de.priritor.usersync/oauth2/resetAuthorization?connectorId=entra-sample";
        assertEquals(403, send(signIn("alice"), reset, null, null).statusCode());
        assertTrue(connectorService.getConnectorStorageManager().get("entra-sample", "OAUTH_TOKENS").isPresent());
        // Only the admin's reset removes the stored tokens, which leaves the sample connector
        // unauthorized for any test that runs after.
        assertTrue(send(admin, reset, null, null).body().contains("Authorization was successfully reset"));
        assertFalse(connectorService.getConnectorStorageManager().get("entra-sample", "OAUTH_TOKENS").isPresent());

        String oauth = host.getBaseUrl() + AbstractOAuthAuthorizationCodeConnector.REDIRECT_PATH;
        // Each case pairs a query with the text its 400 answer must contain: no state, a state
        // naming no connector, and a known state without a code.
        for (String[] query : new String[][] {{"", "state-parameter is missing"}, {"?state=unknown&code=1", "Connector was not found"},
                {"?state=entra-sample", "Parameter code is missing in request"}}) {
            HttpResponse<String> refused = send(admin, oauth + query[0], null, null);
            assertEquals(400, refused.statusCode());
            assertTrue(refused.body().contains(query[1]), refused.body());
        }
    }
}
