/*
 * Stores sync run records through ActiveObjects and hands callers SyncStatusAoProxy objects built
 * from row IDs rather than the entities themselves. Creating a run writes a status row and a
 * matching attributes row. Deleting and cleaning up remove the child rows (messages, user results,
 * attributes) before the status rows. When this plugin is enabled, the instance unregisters from
 * events and, guarded by an atomic flag, marks leftover NEW, RUNNING or CANCELLING runs as DEAD.
 * Tables of the older schema have their own cleanup and count paths.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.commons.task.api.Task;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.SyncUserResultRepository;
import de.priritor.usersync.impl.legacy.AoAtlasUserResult;
import de.priritor.usersync.impl.legacy.LegacyAoSyncStatus;
import de.priritor.usersync.impl.legacy.LegacyAoSyncStatusMessage;
import de.priritor.usersync.util.UserSyncPluginProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@Named("syncStatusRepository")
@ExportAsService
public class SyncStatusRepositoryImpl implements SyncStatusRepository, DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(SyncStatusRepositoryImpl.class);
    /**
     * Placeholder value written to the CONNECTOR_ID column of newly created {@link AoSyncStatus} entries.
     */
    private static final int DUMMY_CONNECTOR_ID = 0;
    /**
     * Foreign-key column that links attributes rows and user-result rows to a status row's ID.
     */
    public static final String SYNC_STATUS_ID = "SYNC_STATUS_ID";
    private final ActiveObjects ao;
    private final ClusterNodeInformation clusterInformation;
    private final EventPublisher eventPublisher;
    /**
     * Ensures the dead-marking pass runs at most once, even if the enable event for this plugin
     * arrives more than once.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final String WHERE_CONN_UID = "CONN_UID = ?";
    /**
     * Upper bound on bind parameters in one delete statement. cleanupTablesInChunks splits larger
     * ID lists, so 1203 IDs become chunks of 500, 500 and 203.
     */
    private static final int MAX_AMOUNT_IDS_TO_DELETE = 500;
    private final ConnectorService connectorService;
    private final SyncUserResultRepository syncUserResultRepository;

    @Inject
    public SyncStatusRepositoryImpl(@ComponentImport ActiveObjects ao, @ComponentImport EventPublisher eventPublisher, SyncUserResultRepository syncUserResultRepository,
            ClusterNodeInformation clusterInformation, ConnectorService connectorService) {
        this.ao = ao;
        this.eventPublisher = eventPublisher;
        // Registering here is what lets checkForSyncStatusToBeMarkedDead receive
        // PluginEnabledEvent. The registration is undone in that handler or in destroy.
        eventPublisher.register(this);
        this.clusterInformation = clusterInformation;
        this.connectorService = connectorService;
        this.syncUserResultRepository = syncUserResultRepository;
    }

    @EventListener
    public void checkForSyncStatusToBeMarkedDead(PluginEnabledEvent pluginEnabledEvent) {
        // Enable events arrive for every plugin, so work is done only when the key matches the
        // configured "pluginkey" property. Objects.equals also copes with that property being
        // null.
        if (Objects.equals(UserSyncPluginProperties.get("pluginkey"), pluginEnabledEvent.getPlugin().getKey())) {
            // all the init work must be done while our plugin is starting up
            eventPublisher.unregister(this);
            if (initialized.compareAndSet(false, true)) {
                logger.debug("Checking for SyncStatus to be marked DEAD");
                markSyncsAsDeadIfNeeded();
            } else {
                logger.warn("Already initialized, this method should have been called only once");
            }
        }
    }

    @Override
    public void markSyncsAsDeadIfNeeded() {
        // retrieve all the cluster node ids
        Set<String> allNodeIds = clusterInformation.getAllNodeIds();
        // get all results that are either running or new
        List<SyncStatus> statii = getRunningOrNew();
        // Each entry is a proxy over a row returned by getRunningOrNew, so the set of statuses
        // checked here is NEW, RUNNING and CANCELLING.
        for (SyncStatus syncStatus : statii) {
            /* check if the ao table cluster node is *not* active right now:
             * either we are not running in a cluster setup
             * or our cluster node id equals the node_id of the sync
             * or the table node_id does not equal any running cluster node
             */
            if (!syncStatus.getClusterNode().equals(clusterInformation.getNodeId()) && allNodeIds.contains(syncStatus.getClusterNode())) {
                // do *not* set the status to dead
                continue;
            }
            // mark as 'DEAD'
            syncStatus.setStatus(Task.Status.DEAD);
            logger.warn("SyncStatus {} from connector {} was marked as RUNNING or NEW  on this node {} on startup, setting status to DEAD", syncStatus.getId(), syncStatus.getConnectorUID(),
                    syncStatus.getClusterNode());
        }

    }

    @Override
    public void destroy() {
        eventPublisher.unregister(this);
        // Only the event registration is undone on shutdown; no database work is done here.
        logger.debug("Skipping Check for new or running syncs to avoid a deadlock when updating, the status will be updated when the plugin is enabling again.");

    }

    @Override
    @Nonnull
    public SyncStatusAoProxy create(@Nonnull String connectorUID, boolean simulate, boolean scheduled) {
        // Delegates with the ID of the node this code runs on.
        return create(connectorUID, simulate, scheduled, clusterInformation.getNodeId());
    }

    @Override
    @Nonnull
    public SyncStatusAoProxy create(@Nonnull String connectorUID, boolean simulate, boolean scheduled, @Nonnull String nodeId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating new SyncStatus for connector {}", StringUtil.sanitize(connectorUID));
        }

        // One transaction creates both the status row and its attributes row, so neither exists
        // without the other.
        return ao.executeInTransaction(() -> {
            long now = new Date().getTime();
            // Rows are looked up by CONN_UID elsewhere in this class, and CONNECTOR_ID only
            // receives the placeholder. Created and last-modified times share the same millisecond
            // value, and the run starts as NEW with a PENDING result.
            AoSyncStatus aoSyncStatus = ao.create(AoSyncStatus.class, new DBParam("STATUS", Task.Status.NEW.toString()), new DBParam("CONN_UID", connectorUID),
                    new DBParam("CONNECTOR_ID", DUMMY_CONNECTOR_ID), new DBParam("CREATED_TIME", now), new DBParam("LAST_MODIFIED_TIME", now), new DBParam("CLUSTER_NODE", nodeId),
                    new DBParam("RESULT", SyncStatus.Result.PENDING.toString()));
            // The attributes row points at the generated status ID through SYNC_STATUS_ID and
            // holds the simulate and scheduled flags.
            ao.create(AoSyncStatusAttributes.class, new DBParam(SYNC_STATUS_ID, aoSyncStatus.getID()), new DBParam("SIMULATE", simulate), new DBParam("SCHEDULED", scheduled));
            // The proxy keeps only the ID and the repositories, and reads through ao when used.
            return new SyncStatusAoProxy(ao, syncUserResultRepository, aoSyncStatus.getID());
        });
    }

    @Override
    @Nonnull
    public Optional<SyncStatusAoProxy> get(int id) {
        // has to be encapsulated in a transaction because there are multiple sql queries involved
        AoSyncStatus syncStatus = ao.executeInTransaction(() -> ao.get(AoSyncStatus.class, id));
        // ao.get yields null when no row has this ID, which becomes an empty Optional.
        if (syncStatus == null) {
            return Optional.empty();
        }
        return Optional.of(new SyncStatusAoProxy(ao, syncUserResultRepository, syncStatus.getID()));
    }

    @Override
    @Nullable
    public SyncStatusAoProxy getLast(@Nonnull String connectorUID) {
        // Sorting by descending ID with limit 1 picks the most recently created run for the
        // connector. An empty result makes the method return null.
        AoSyncStatus[] statusArray = ao.executeInTransaction(() -> ao.find(AoSyncStatus.class, Query.select().where(WHERE_CONN_UID, connectorUID).order("ID DESC").limit(1)));
        if (statusArray.length < 1) {
            return null;
        }
        return new SyncStatusAoProxy(ao, syncUserResultRepository, statusArray[0].getID());
    }

    @Override
    @Nonnull
    public List<SyncStatusAoProxy> getAll() {
        // has to be encapsulated in a transaction because there are multiple sql queries for each syncstatus involved
        return ao.executeInTransaction(() -> Arrays.stream(ao.find(AoSyncStatus.class)).map(aoSyncStatus -> new SyncStatusAoProxy(ao, syncUserResultRepository, aoSyncStatus.getID()))
                                                   .collect(Collectors.toList()));
    }

    @Override
    @Nonnull
    public List<SyncStatusAoProxy> getAllForConnector(String connectorUID, int offset, int count) {
        // has to be encapsulated in a transaction because there are multiple sql queries involved
        final int effectiveCount = count < 0 ? Integer.MAX_VALUE : count;
        return ao.executeInTransaction(() -> Arrays.stream(
                        ao.find(AoSyncStatus.class, Query.select().where(WHERE_CONN_UID, connectorUID).limit(effectiveCount).offset(offset).order("ID DESC")))
                                                   .map(aoSyncStatus -> new SyncStatusAoProxy(ao, syncUserResultRepository, aoSyncStatus.getID())).collect(Collectors.toList()));
    }

    @Override
    public int countForConnector(@Nonnull String connectorUID) {
        return ao.executeInTransaction(() -> ao.count(AoSyncStatus.class, Query.select().where(WHERE_CONN_UID, connectorUID)));
    }

    @Override
    @Nonnull
    public List<SyncStatus> getRunningOrNew() {
        // has to be encapsulated in a transaction because there are multiple sql queries involved
        return ao.executeInTransaction(() -> {
            // CANCELLING counts as running here, so runs that are being cancelled are also
            // candidates for the dead-marking pass.
            AoSyncStatus[] withRunningStatus = ao.find(AoSyncStatus.class, " STATUS = 'RUNNING' OR STATUS = 'CANCELLING' OR STATUS = 'NEW' ");
            return Arrays.stream(withRunningStatus).<SyncStatus>map(aoStatus -> new SyncStatusAoProxy(ao, syncUserResultRepository, aoStatus.getID()))
                         .collect(Collectors.toList());
        });
    }

    @Override
    public boolean isRunning(@Nonnull String connectorUID) {
        return ao.executeInTransaction(() -> {
            // Unlike getRunningOrNew, NEW runs are not counted; only RUNNING and CANCELLING are.
            AoSyncStatus[] runningStatus = ao.find(AoSyncStatus.class, "CONN_UID = ? AND ( STATUS = 'RUNNING' OR STATUS = 'CANCELLING' ) ", connectorUID);
            return runningStatus.length != 0;
        });
    }

    @Override
    public boolean delete(int id) {
        // Returns false when no row has the ID. If the result file exists it is removed first; a
        // failure there is only logged, and the rows are still deleted.
        return ao.executeInTransaction(() -> {
            AoSyncStatus status = ao.get(AoSyncStatus.class, id);
            if (status != null) {
                String resultFilePath = status.getResultFilePath();
                if (resultFilePath != null) {
                    Path path = Paths.get(resultFilePath);
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException e) {
                        logger.warn("Deleting result-file {} for status {} failed", path, id, e);
                    }
                }
                // The private overload deletes the child rows before the status row inside a
                // nested transaction.
                delete(status);
                return true;
            }
            return false;
        });
    }

    @Override
    public int generateDummyEntriesForStatusRepoAndOtherTables(@Nonnull String connectorUID, int howManyEntries) {
        List<AoSyncStatus> aoSyncStati = new ArrayList<>();
        for (int i = 0; i < howManyEntries; i++) {
            AoSyncStatus syncStatus = ao.executeInTransaction(() -> {
                long now = new Date().getTime();
                return ao.create(AoSyncStatus.class, new DBParam("STATUS", Task.Status.DONE.toString()), new DBParam("CONN_UID", connectorUID), new DBParam("CONNECTOR_ID", 1234),
                        new DBParam("CREATED_TIME", now), new DBParam("LAST_MODIFIED_TIME", now), new DBParam("CLUSTER_NODE", clusterInformation.getNodeId()),
                        new DBParam("RESULT", SyncStatus.Result.SUCCESS.toString()));
            });
            aoSyncStati.add(syncStatus);
        }

        for (AoSyncStatus syncStatus : aoSyncStati) {
            for (int i = 0; i < 5; i++) {
                // The lambda needs an effectively final copy of the loop counter to build the
                // message text.
                int finalI = i;
                ao.executeInTransaction(() -> {
                    AoSyncStatusMessage msg = ao.create(AoSyncStatusMessage.class, new DBParam("MESSAGE", "dummy " + finalI));
                    msg.setAoSyncStatus(syncStatus);
                    msg.save();
                    // Each added message also moves the status row's last-modified time forward.
                    syncStatus.setLastModifiedTime(new Date().getTime());
                    syncStatus.save();
                    return null;
                });

            }
        }
        for (AoSyncStatus syncStatus : aoSyncStati) {
            for (int i = 0; i < 5; i++) {
                ao.executeInTransaction(() -> {
                    ao.create(AoSyncUserResult.class, new DBParam("OPERATION", "ADDED"), new DBParam("RESULT_JSON", "{}"), new DBParam("SUCCESS", true),
                            new DBParam(SYNC_STATUS_ID, syncStatus.getID()));
                    return null;
                });
            }
        }
        return aoSyncStati.size();
    }

    @Override
    public int cleanup(long olderThanInSeconds) {
        return ao.executeInTransaction(() -> {
            // The cutoff is in milliseconds: with olderThanInSeconds 3600 at time T it is T minus
            // 3,600,000. Only finished runs (DONE, DEAD, CANCELLED) are removed.
            long olderThan = new Date().getTime() - olderThanInSeconds * 1000;
            AoSyncStatus[] statusToDelete = ao.find(AoSyncStatus.class, "LAST_MODIFIED_TIME < ? AND (STATUS = 'DONE' OR STATUS = 'DEAD' OR STATUS = 'CANCELLED' ) ", olderThan);
            if (statusToDelete.length == 0) {
                return 0;
            }
            List<Integer> foreignKeysToDelete = Arrays.stream(statusToDelete).map(AoSyncStatus::getID).collect(Collectors.toList());
            // Returns the number of status rows deleted, summed over all chunks.
            return cleanupTablesInChunks(foreignKeysToDelete);
        });
    }

    @Override
    public int cleanupForDeletedConnectors() {
        return ao.executeInTransaction(() -> {
            List<AoSyncStatus> statusToDelete = getSyncStatusOfDeletedConnectors();
            if (statusToDelete.isEmpty()) {
                return 0;
            }
            List<Integer> foreignKeysToDelete = statusToDelete.stream().map(AoSyncStatus::getID).collect(Collectors.toList());
            return cleanupTablesInChunks(foreignKeysToDelete);
        });
    }

    @Nonnull
    @Override
    public List<AoSyncStatus> getSyncStatusOfDeletedConnectors() {
        return ao.executeInTransaction(() -> {
            // Collects the unique IDs of the connectors that currently exist; status rows whose
            // CONN_UID is not in this list count as orphaned.
            List<String> existingConnectorUuids = connectorService.getConnectors().stream().map(c -> c.getConnector().getUniqueId()).collect(Collectors.toList());

            AoSyncStatus[] statusToDelete;
            // With no connectors configured every status row is orphaned, and this branch also
            // avoids building an empty NOT IN () clause.
            if (existingConnectorUuids.isEmpty()) {
                statusToDelete = ao.find(AoSyncStatus.class);
            } else {
                statusToDelete = ao.find(AoSyncStatus.class, Query.select().where(buildWhereClauseForDeletedConnectors(existingConnectorUuids), existingConnectorUuids.toArray()));
            }

            return Arrays.asList(statusToDelete);
        });
    }

    @Nonnull
    private String buildWhereClauseForDeletedConnectors(List<String> existingConnectorUuids) {
        // Creates one placeholder per ID, so three IDs give "CONN_UID NOT IN (?,?,?)", bound to
        // the same list in the same order.
        return "CONN_UID NOT IN (" + existingConnectorUuids.stream().map(str -> "?").collect(Collectors.joining(",")) + ")";
    }

    private int cleanupTablesInChunks(@Nonnull List<Integer> foreignKeysToDelete) {
        int count = 0;
        // Steps through the list in windows of MAX_AMOUNT_IDS_TO_DELETE; the last window is
        // clipped to the list size. An empty list runs no statement and returns 0.
        for (int i = 0; i < foreignKeysToDelete.size(); i += MAX_AMOUNT_IDS_TO_DELETE) {
            int end = Math.min(i + MAX_AMOUNT_IDS_TO_DELETE, foreignKeysToDelete.size());
            List<Integer> toDelete = foreignKeysToDelete.subList(i, end);

            count += cleanupTablesInRightOrder(toDelete);
        }
        return count;
    }

    /**
     * Children are deleted before their parent rows so that no message, user result or attributes
     * row still refers to a status ID once it is gone. Only the status row count is returned.
     */
    private int cleanupTablesInRightOrder(@Nonnull List<Integer> idsToDelete) {
        // first delete all syncstatusmessages
        ao.deleteWithSQL(AoSyncStatusMessage.class, buildWhereClauseForForeignKeys("AO_SYNC_STATUS_ID", idsToDelete), idsToDelete.toArray());
        // then delete all syncuserresults
        ao.deleteWithSQL(AoSyncUserResult.class, buildWhereClauseForForeignKeys(SYNC_STATUS_ID, idsToDelete), idsToDelete.toArray());
        // then delete all syncstatusattributes
        ao.deleteWithSQL(AoSyncStatusAttributes.class, buildWhereClauseForForeignKeys(SYNC_STATUS_ID, idsToDelete), idsToDelete.toArray());
        // last but not least delete all syncstatuses
        return ao.deleteWithSQL(AoSyncStatus.class, buildWhereClauseForForeignKeys("ID", idsToDelete), idsToDelete.toArray());
    }

    @Nonnull
    private static String buildWhereClauseForForeignKeys(@Nonnull String columnName, @Nonnull List<Integer> foreignKeysToDelete) {
        String whereClause = "";
        // A single ID produces "ID = ?", while three produce "ID in (?,?,?)". Callers pass
        // non-empty chunks only.
        if (foreignKeysToDelete.size() == 1) {
            whereClause = "= ?";
        } else {
            String questionMarks = "(" + foreignKeysToDelete.stream().map(f -> "?").collect(Collectors.joining(",")) + ")";
            whereClause = "in " + questionMarks;
        }
        return columnName + " " + whereClause;
    }

    @Override
    public int cleanup(@Nonnull String connectorUID, int resultsToKeep) {
        return ao.executeInTransaction(() -> {
            // Ascending ID order puts the oldest runs first, so the sublist below takes the
            // oldest. Unlike the time-based cleanup, status is not checked here.
            AoSyncStatus[] statusForConnector = ao.find(AoSyncStatus.class, Query.select().where(WHERE_CONN_UID, connectorUID).order("ID ASC"));

            if (statusForConnector.length > resultsToKeep) {
                // For example, with 12 runs and resultsToKeep 10, the 2 oldest IDs are deleted.
                int toBeDeleted = statusForConnector.length - resultsToKeep;
                logger.debug("Deleting {} old results for Connector {}", toBeDeleted, connectorUID);

                List<Integer> foreignKeysToDelete =
                        Arrays.stream(statusForConnector).map(AoSyncStatus::getID).collect(Collectors.toList()).subList(0, toBeDeleted);
                return cleanupTablesInChunks(foreignKeysToDelete);
            }
            logger.debug("No old results to delete for Connector {}", connectorUID);
            return 0;
        });
    }

    private void delete(AoSyncStatus aoSyncStatus) {
        ao.executeInTransaction(() -> {
            // Messages are deleted one by one through the entity relation, while user results and
            // attributes are removed with SQL by foreign key.
            for (AoSyncStatusMessage msg : aoSyncStatus.getAoSyncStatusMessages()) {
                ao.delete(msg);
            }
            ao.deleteWithSQL(AoSyncUserResult.class, "SYNC_STATUS_ID = ?", aoSyncStatus.getID());
            ao.deleteWithSQL(AoSyncStatusAttributes.class, "SYNC_STATUS_ID = ?", aoSyncStatus.getID());
            ao.delete(aoSyncStatus);
            return null;
        });
    }

    @Override
    public int cleanupLegacy(long olderThanInSeconds) {
        return ao.executeInTransaction(() -> {
            long olderThan = new Date().getTime() - olderThanInSeconds * 1000;
            // Uses the same millisecond cutoff and finished-status filter as cleanup, applied to
            // the older-schema table.
            LegacyAoSyncStatus[] statusToDelete = ao.find(LegacyAoSyncStatus.class, "LAST_MODIFIED_TIME < ? AND (STATUS = 'DONE' OR STATUS = 'DEAD' OR STATUS = 'CANCELLED' ) ", olderThan);
            int count = 0;
            for (LegacyAoSyncStatus status : statusToDelete) {
                deleteLegacy(status);
                // Counts every row processed; deleteLegacy does not report per-row success.
                count++;
            }
            return count;
        });
    }

    private void deleteLegacy(LegacyAoSyncStatus legacyAoSyncStatus) {
        ao.executeInTransaction(() -> {
            for (LegacyAoSyncStatusMessage msg : legacyAoSyncStatus.getAoSyncStatusMessages()) {
                ao.delete(msg);
            }
            // Older-schema user results are also keyed by SYNC_STATUS_ID and must be removed
            // before their status row.
            ao.deleteWithSQL(AoAtlasUserResult.class, "SYNC_STATUS_ID = ?", legacyAoSyncStatus.getID());
            ao.delete(legacyAoSyncStatus);
            return null;
        });
    }

    @Override
    public int countSyncUserResults() {
        // Counts every user-result row, across all connectors and runs.
        return ao.executeInTransaction(() -> ao.count(AoSyncUserResult.class));
    }

    @Override
    public int countLegacySyncStatus() {
        return ao.executeInTransaction(() -> ao.count(LegacyAoSyncStatus.class));
    }
}
