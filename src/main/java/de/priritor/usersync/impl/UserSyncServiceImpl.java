/*
 * Starts full syncs and single-user syncs for connectors looked up by unique id. A full sync
 * creates and marks a RUNNING status under a lock and then runs the connector on the thread pool.
 * The connector gets a SyncFunction that writes each user to the host and records a result row.
 * The run then sets the result and always DONE. Single-user syncs look the user up at the
 * connector and write it, either directly or in the background. The status table also answers
 * legacy id lookups and analytics, and destroy stops the pool.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.task.api.Task;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.LabelValue;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.SyncUserResultRepository;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.SyncAlreadyRunningException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Runs the syncs of the connectors in the background, recording each in a {@link SyncStatus}.
 */
@Named("userSyncService")
@ExportAsService
public class UserSyncServiceImpl implements UserSyncService, DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(UserSyncServiceImpl.class);
    private final ConnectorService connectorService;
    private final SyncStatusRepository syncStatusRepository;
    private final SyncUserResultRepository syncUserResultRepository;
    private final AtlasUserAdapter atlasUserAdapter;
    private final ActiveObjects ao;
    /**
     * A cached pool starts a new thread whenever no idle one is free, so concurrent syncs are not
     * limited in number.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    @Inject
    public UserSyncServiceImpl(ConnectorService connectorService, SyncStatusRepository syncStatusRepository, SyncUserResultRepository syncUserResultRepository,
            AtlasUserAdapter atlasUserAdapter, @ComponentImport ActiveObjects ao) {
        this.connectorService = connectorService;
        this.syncStatusRepository = syncStatusRepository;
        this.syncUserResultRepository = syncUserResultRepository;
        this.atlasUserAdapter = atlasUserAdapter;
        this.ao = ao;
    }

    @Override
    public SyncStatus sync(@Nonnull String connectorId, boolean continueOnError)
            throws ConnectorNotFoundException, SyncAlreadyRunningException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        // The connector is resolved before the lock, so lookup errors reach the caller before any
        // status row exists.
        Connector<?> connector = connectorService.getConnectorByUniqueId(connectorId).getConnector();
        SyncStatusAoProxy status;
        // checking and starting in one step, so that two callers cannot both start
        synchronized (this) {
            // The lock is this instance's monitor, so it orders only starts made through this
            // instance.
            if (syncStatusRepository.isRunning(connectorId)) {
                throw new SyncAlreadyRunningException("A sync of connector " + connectorId + " is running already");
            }
            status = syncStatusRepository.create(connectorId, false, false);
            status.setStatus(Task.Status.RUNNING);
        }
        // Returns at once; the caller follows progress through the returned status.
        executor.execute(() -> run(connector, status, continueOnError));
        return status;
    }

    private void run(Connector<?> connector, SyncStatusAoProxy status, boolean continueOnError) {
        // Every user handed over gets a result row with operation "SYNCED", whether it succeeded
        // or not. Map.of rejects nulls, so a null userName or groups throws here.
        SyncFunction writeAndRecord = (userName, displayName, email, groups) -> {
            boolean success = writeUser(userName, displayName, email, groups);
            syncUserResultRepository.add(status.getId(), "SYNCED", JSONUtil.asJson(Map.of("userName", userName, "groups", groups)), success);
            // Throwing ends the connector's loop, and the catch below fails the status. With
            // continueOnError false and a failing third user, three result rows exist and the run
            // ends FAILED.
            if (!success && !continueOnError) {
                throw new IllegalStateException("Writing user " + userName + " failed");
            }
            return success;
        };
        try {
            connector.sync(writeAndRecord, status);
            // Only PENDING is promoted, so a result the connector already set, such as FAILED from
            // fail, is kept.
            if (status.getResult() == SyncStatus.Result.PENDING) {
                status.setResult(SyncStatus.Result.SUCCESS);
            }
        } catch (RuntimeException e) {
            status.fail("Sync failed: " + e.getMessage(), logger);
        }
        // Reached both after a normal end and after a caught RuntimeException.
        status.setStatus(Task.Status.DONE);
    }

    private boolean writeUser(String userName, String displayName, String email, Set<String> groups) {
        try {
            // A RuntimeException from the host is logged and turned into false, so one bad user
            // does not end the run by itself.
            atlasUserAdapter.createOrUpdateUser(userName, displayName, email, groups);
            return true;
        } catch (RuntimeException e) {
            logger.warn("Writing user {} failed", userName, e);
            return false;
        }
    }

    /**
     * Starts the sync as {@link #sync(String, boolean)} does, without continuing on errors;
     * deleteUserID is not used.
     */
    @Override
    public void sync(@Nonnull String connectorId, int deleteUserID)
            throws ConnectorNotFoundException, SyncAlreadyRunningException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        sync(connectorId, false);
    }

    @Override
    public SyncSingleUserResult syncSingleUser(@Nonnull String connectorId, @Nullable MapStructuredData attributes, @Nullable Map<String, Set<String>> groups,
            @Nonnull String userIdentifier, boolean asynchronous) throws ConnectorNotFoundException, ConfigurationFailedException, ConnectorFactoryNotAvailableException {
        // Without a previous identifier, no rename is attempted.
        return syncSingleUser(connectorId, attributes, groups, null, userIdentifier, asynchronous);
    }

    /**
     * Looks the user up at the connector (attributes as additional data); given groups replace the
     * found ones. A user that the host knows as previousUserIdentifier is renamed first.
     */
    @Override
    public SyncSingleUserResult syncSingleUser(@Nonnull String connectorId, @Nullable MapStructuredData attributes, @Nullable Map<String, Set<String>> groups,
            @Nullable String previousUserIdentifier, @Nonnull String newUserIdentifier, boolean asynchronous)
            throws ConnectorNotFoundException, ConfigurationFailedException, ConnectorFactoryNotAvailableException {
        Connector<?> connector = connectorService.getConnectorByUniqueId(connectorId).getConnector();
        if (asynchronous) {
            // The outcome of the background lookup and write is not returned; the caller only gets
            // STARTED.
            executor.execute(() -> syncSingleUser(connector, attributes, groups, previousUserIdentifier, newUserIdentifier));
            return SyncSingleUserResult.STARTED;
        }
        return syncSingleUser(connector, attributes, groups, previousUserIdentifier, newUserIdentifier);
    }

    private SyncSingleUserResult syncSingleUser(Connector<?> connector, MapStructuredData attributes, Map<String, Set<String>> groups, String previousUserIdentifier,
            String newUserIdentifier) {
        FindUserResult user;
        try {
            // Token and I/O failures give FAILED. Runtime exceptions pass on, in the asynchronous
            // case to the pool thread.
            user = connector.findUserToSync(newUserIdentifier, attributes);
        } catch (AccessTokenException | IOException e) {
            logger.warn("Looking up user {} at connector {} failed", newUserIdentifier, connector.getUniqueId(), e);
            return SyncSingleUserResult.FAILED;
        }
        if (!user.isFound()) {
            return SyncSingleUserResult.NOT_FOUND;
        }
        // The rename happens only when the old name differs from the one found. For example, "old"
        // found as "new" renames "old" to "new" before the write.
        if (previousUserIdentifier != null && !previousUserIdentifier.equals(user.getUserName())) {
            atlasUserAdapter.renameUser(previousUserIdentifier, user.getUserName());
        }
        // Given groups replace the found ones. The values of all map entries are merged and the
        // keys are ignored, so {a: {x, y}, b: {y}} gives {x, y}, and an empty map gives an empty
        // set.
        Set<String> userGroups = groups == null ? user.getGroups() : groups.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
        return writeUser(user.getUserName(), user.getDisplayName(), user.getEmail(), userGroups) ? SyncSingleUserResult.SUCCESS : SyncSingleUserResult.FAILED;
    }

    @Override
    public boolean isUserSyncInitialized() {
        return initialized.get();
    }

    /**
     * Loads the configured connectors once.
     */
    @Override
    public synchronized void initUserSync() {
        // The method is synchronized and the flag is set only after a successful load, so
        // connectors are loaded once. If getConnectors throws, the flag stays false and a later
        // call tries again.
        if (!initialized.get()) {
            logger.debug("{} connectors loaded", connectorService.getConnectors().size());
            initialized.set(true);
        }
    }

    @Override
    public List<LabelValue<String, String>> getAvailableConnectorNamesAndUniqueIds() {
        // Configurations that fail to load are missing here, because getConnectors skips them.
        return connectorService.getConnectors().stream().map(c -> new LabelValue<>(c.getConnector().getName(), c.getConnector().getUniqueId())).collect(Collectors.toList());
    }

    /**
     * Legacy connectors left their numeric id in the sync statuses beside the unique id; 0 marks the
     * statuses of the others.
     */
    @Nullable
    @Override
    public String getConnectorUIDforLegacyId(int connectorId) {
        // The "<> 0" condition keeps an argument of 0 from matching the statuses of non-legacy
        // connectors. limit(1) returns the first match.
        AoSyncStatus[] statuses = ao.executeInTransaction(() -> ao.find(AoSyncStatus.class, Query.select().where("CONNECTOR_ID = ? AND CONNECTOR_ID <> 0", connectorId).limit(1)));
        return statuses.length == 0 ? null : statuses[0].getConnUID();
    }

    @Override
    public Map<String, Object> getAnalyticsData(int connectorId) {
        Map<String, Object> data = new HashMap<>();
        String connectorUID = getConnectorUIDforLegacyId(connectorId);
        if (connectorUID != null) {
            // With no match the map stays empty.
            data.put("syncCount", syncStatusRepository.countForConnector(connectorUID));
            SyncStatus last = syncStatusRepository.getLast(connectorUID);
            data.put("lastResult", last.getResult().toString());
        }
        return data;
    }

    @Override
    public void destroy() {
        // shutdownNow interrupts the threads of running tasks. A run stops only where the code it
        // calls reacts to interruption.
        executor.shutdownNow();
    }
}
