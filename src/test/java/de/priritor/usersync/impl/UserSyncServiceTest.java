/*
 * Runs user synchronization through UserSyncService on a started host whose connector signs in
 * over OAuth at its configured login endpoint. Before any test, the class signs in to the host as
 * admin and walks the authorization-code approval, so the connector holds an authorization. One
 * test syncs, then checks the users, display names and groups written into the host's user store,
 * and single-user sync. The other checks the refusal while a sync runs, an unknown connector, and
 * a stored connector whose class can't be loaded ending as a failed sync.
 */
package de.priritor.usersync.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.api.exception.SyncAlreadyRunningException;
import de.priritor.usersync.builtin.azure.AzureConnectorConfiguration;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.AbstractOAuthAuthorizationCodeConnector;

import host.HostRunner;
import host.HostServices;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserSyncServiceTest {
    /**
     * Unique id of a connector the host is set up with.
     */
    private static final String CONNECTOR = "entra-sample";
    private static HostRunner host;
    private static UserSyncService userSyncService;

    @BeforeAll
    static void startAndAuthorize() throws Exception {
        host = HostRunner.start("jira", 0);
        userSyncService = host.getContext().getBean(UserSyncService.class);
        // the connector's OAuth authorization, approved at the Microsoft stand-in by a signed-in sysadmin
        AzureConnectorConfiguration configuration = (AzureConnectorConfiguration) host.getContext().getBean(ConnectorService.class)
                .getConnectorByUniqueId(CONNECTOR).getConnector().getConfiguration();
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // Form login as admin; the cookie manager keeps that session for the approval steps below.
        http.send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/login.jsp?nosso")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("os_username=admin&os_password=admin")).build(), HttpResponse.BodyHandlers.discarding());
        // state carries the connector id, and redirect_uri carries the plug-in's OAuth callback on
        // this host.
        String form = "state=" + CONNECTOR + "&redirect_uri=" + URLEncoder.encode(host.getBaseUrl() + AbstractOAuthAuthorizationCodeConnector.REDIRECT_PATH, UTF_8);
        // Approving at the authorize address of the configured login endpoint answers with a
        // redirect to that callback.
        HttpResponse<Void> approved = http.send(HttpRequest.newBuilder(URI.create(configuration.getLoginEndpoint() + "/contoso/oauth2/v2.0/authorize"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.discarding());
        // Following the redirect with the admin session lets the plug-in's callback finish the
        // connector's authorization.
        http.send(HttpRequest.newBuilder(URI.create(approved.headers().firstValue("Location").orElseThrow())).build(), HttpResponse.BodyHandlers.discarding());
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /**
     * Polls every 20 ms while the status is RUNNING and gives up after 500 tries, about 10
     * seconds. It returns the status either way, so a sync still running fails the later
     * assertions rather than this loop.
     */
    private static SyncStatus finished(SyncStatus status) throws InterruptedException {
        for (int i = 0; i < 500 && status.getStatus() == Task.Status.RUNNING; i++) {
            Thread.sleep(20);
        }
        return status;
    }

    @Test
    void syncWritesTheUsersOfTheRequiredGroupsIntoTheHost() throws Exception {
        SyncStatus status = finished(userSyncService.sync(CONNECTOR, false));

        // The messages go into the failure text, so a failed sync shows why.
        assertEquals(SyncStatus.Result.SUCCESS, status.getResult(), status.getMessages().toString());
        assertEquals(2, status.countUserResults());
        CrowdService users = host.getContext().getBean(CrowdService.class);
        // The host's CrowdService hands out HostServices.HostUser objects, whose fields are read
        // directly.
        HostServices.HostUser dave = (HostServices.HostUser) users.getUser("dave@contoso.example");
        assertEquals("Dave Contoso", dave.displayName);
        assertEquals(Set.of("engineering", "sales"), Set.copyOf(dave.groups));
        // A user outside the required groups is not created by the full sync.
        assertNull(users.getUser("erin@contoso.example"));
        assertEquals(SyncSingleUserResult.SUCCESS, userSyncService.syncSingleUser(CONNECTOR, null, null, "carol@contoso.example", false));
        // The same user comes back NOT_FOUND from a single-user sync.
        assertEquals(SyncSingleUserResult.NOT_FOUND, userSyncService.syncSingleUser(CONNECTOR, null, null, "erin@contoso.example", false));
    }

    @Test
    void syncIsRefusedWhileOneRunsAndFailsWithItsReason() throws Exception {
        // A RUNNING status for the connector, made through the repository, is enough to block a
        // new sync.
        SyncStatus running = host.getContext().getBean(SyncStatusRepository.class).create(CONNECTOR, false, false);
        running.setStatus(Task.Status.RUNNING);
        assertThrows(SyncAlreadyRunningException.class, () -> userSyncService.sync(CONNECTOR, true));
        // Set back to DONE so this status does not block later syncs of the same connector.
        running.setStatus(Task.Status.DONE);
        assertThrows(ConnectorNotFoundException.class, () -> userSyncService.sync("no-such-connector", false));

        // a connector whose factory is missing comes as an UnavailableConnector
        PluginSettings settings = host.getContext().getBean(PluginSettingsFactory.class).createGlobalSettings();
        String key = "com.priritor.atlasplugins.samlsso:usersync.connectors";
        ObjectNode connectors = (ObjectNode) new ObjectMapper().readTree((String) settings.get(key));
        // The added entry names a class that does not exist.
        connectors.putObject("gone").put("uniqueId", "gone").put("name", "Gone").put("connectorClass", "com.example.GoneConnector");
        settings.put(key, connectors.toString());
        // The sync still starts and runs, then ends DONE with result FAILED and a single message
        // naming UnavailableConnector.
        SyncStatus failed = finished(userSyncService.sync("gone", false));
        assertEquals(SyncStatus.Result.FAILED, failed.getResult());
        assertEquals(List.of("Sync is not possible with the UnavailableConnector"), failed.getMessages());
        assertEquals(Task.Status.DONE, failed.getStatus());
    }
}
