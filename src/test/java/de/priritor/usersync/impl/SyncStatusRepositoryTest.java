/*
 * Exercises SyncStatusRepository in a started host with its ActiveObjects store. It covers
 * creating, reading, counting and deleting sync statuses, marking unfinished ones dead when the
 * plug-in is enabled again, and the cleanup methods for old, surplus, orphaned and legacy rows.
 * Tests write rows straight through ActiveObjects when they need values the repository does not
 * set, such as a result file path or an old LAST_MODIFIED_TIME. They then check through both the
 * repository and raw row counts. The host and both beans are shared by all tests, so tests keep
 * apart by connector id, and some checks are relative to what others left.
 */
package de.priritor.usersync.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.impl.legacy.AoAtlasUserResult;
import de.priritor.usersync.impl.legacy.LegacyAoSyncStatus;
import de.priritor.usersync.impl.legacy.LegacyAoSyncStatusMessage;

import host.HostRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncStatusRepositoryTest {
    private static HostRunner host;
    /**
     * Taken from the host context once; every test goes through this instance except where the
     * restart wires a second one.
     */
    private static SyncStatusRepository repository;
    private static ActiveObjects ao;

    @BeforeAll
    static void start() throws Exception {
        host = HostRunner.start("jira", 0);
        repository = host.getContext().getBean(SyncStatusRepository.class);
        ao = host.getContext().getBean(ActiveObjects.class);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /**
     * Ids in the list's order, so order assertions compare plain integers.
     */
    private static List<Integer> ids(List<? extends SyncStatus> statuses) {
        return statuses.stream().map(SyncStatus::getId).collect(Collectors.toList());
    }

    @Test
    void statusesAreStoredReadDeletedAndMarkedDeadOnRestart(@TempDir Path dir) throws Exception {
        SyncStatus first = repository.create("stored", false, false);
        SyncStatus second = repository.create("stored", true, true);
        // A new status starts as NEW with result PENDING.
        assertEquals(Task.Status.NEW, first.getStatus());
        assertEquals(SyncStatus.Result.PENDING, first.getResult());
        // getLast returns the most recently created status.
        assertEquals(second.getId(), repository.getLast("stored").getId());
        // Newest first; offset 0 and limit -1 here return both.
        assertEquals(List.of(second.getId(), first.getId()), ids(repository.getAllForConnector("stored", 0, -1)));
        assertEquals(2, repository.countForConnector("stored"));
        assertFalse(repository.isRunning("stored"));
        // setStatus is seen by isRunning right away, with no separate save call.
        second.setStatus(Task.Status.RUNNING);
        assertTrue(repository.isRunning("stored"));

        Path resultFile = Files.createFile(dir.resolve("result.json"));
        // Created directly so the row has a RESULT_FILE_PATH pointing at a real file.
        AoSyncStatus withFile = ao.create(AoSyncStatus.class, new DBParam("CONN_UID", "stored"), new DBParam("STATUS", "DONE"),
                new DBParam("RESULT_FILE_PATH", resultFile.toString()));
        // Deleting removes both the row and the file at RESULT_FILE_PATH; a second delete of the
        // same id returns false.
        assertTrue(repository.delete(withFile.getID()));
        assertFalse(Files.exists(resultFile));
        assertTrue(repository.get(withFile.getID()).isEmpty());
        assertFalse(repository.delete(withFile.getID()));

        // the plug-in restarts: a new repository hears the enable event
        SyncStatus otherNode = repository.create("stored", false, false, "gone-node");
        otherNode.setStatus(Task.Status.RUNNING);
        // A fresh SyncStatusRepositoryImpl wired from the context, which hears the event published
        // next.
        host.getContext().getAutowireCapableBeanFactory().createBean(SyncStatusRepositoryImpl.class);
        host.getContext().getBean(EventPublisher.class).publish(new PluginEnabledEvent(() -> "com.priritor.atlasplugins.samlsso"));
        // first was still NEW, so NEW statuses are marked dead along with RUNNING ones.
        assertEquals(Task.Status.DEAD, second.getStatus());
        assertEquals(Task.Status.DEAD, otherNode.getStatus());
        assertEquals(Task.Status.DEAD, first.getStatus());
    }

    @Test
    void cleanupDeletesOldFinishedStatusesInChunksWithTheirRows() {
        List<Integer> old = new ArrayList<>();
        // LAST_MODIFIED_TIME 0 makes these 501 DONE rows older than any cutoff.
        for (int i = 0; i < 501; i++) {
            old.add(ao.create(AoSyncStatus.class, new DBParam("CONN_UID", "chunked"), new DBParam("STATUS", "DONE"), new DBParam("LAST_MODIFIED_TIME", 0L)).getID());
        }
        // rows of the first and the last chunk; the message's foreign key refuses a wrong order
        for (int id : List.of(old.get(0), old.get(500))) {
            // Each of the two statuses gets one row in every dependent table.
            ao.create(AoSyncStatusMessage.class, new DBParam("MESSAGE", "done"), new DBParam("AO_SYNC_STATUS_ID", id));
            ao.create(AoSyncUserResult.class, new DBParam("SYNC_STATUS_ID", id));
            ao.create(AoSyncStatusAttributes.class, new DBParam("SYNC_STATUS_ID", id));
        }
        // Just as old but RUNNING, so cleanup must keep it.
        int running = ao.create(AoSyncStatus.class, new DBParam("CONN_UID", "chunked"), new DBParam("STATUS", "RUNNING"), new DBParam("LAST_MODIFIED_TIME", 0L)).getID();
        // A freshly finished status is too new for cleanup and stays.
        repository.create("chunked", false, false).setStatus(Task.Status.DONE);

        // All 501 old DONE rows go; the RUNNING one and the fresh one are the 2 left.
        assertEquals(501, repository.cleanup(60));
        assertEquals(2, repository.countForConnector("chunked"));
        assertTrue(repository.get(running).isPresent());
        // Dependent rows of both the first and the last old status are gone.
        assertEquals(0, ao.count(AoSyncUserResult.class, Query.select().where("SYNC_STATUS_ID = ?", old.get(500))));
        assertEquals(0, ao.count(AoSyncStatusAttributes.class, Query.select().where("SYNC_STATUS_ID = ?", old.get(0))));
    }

    @Test
    void cleanupKeepsTheNewestOfAConnector() {
        for (int i = 0; i < 4; i++) {
            repository.create("keep", false, false);
        }
        SyncStatus newest = repository.getLast("keep");
        // Returns the number removed: 4 created minus 1 kept is 3, and a second run finds nothing
        // more.
        assertEquals(3, repository.cleanup("keep", 1));
        assertEquals(List.of(newest.getId()), ids(repository.getAll().stream().filter(s -> s.getConnectorUID().equals("keep")).collect(Collectors.toList())));
        assertEquals(0, repository.cleanup("keep", 1));
    }

    @Test
    void cleanupForDeletedConnectorsKeepsTheConfiguredOnes() {
        // A connector id the host has configured, whose status must survive.
        repository.create("entra-sample", false, false);
        // Dummy entries under an id that no configured connector has.
        repository.generateDummyEntriesForStatusRepoAndOtherTables("deleted-connector", 2);
        // At least 2, because other tests leave statuses under unconfigured ids such as stored,
        // chunked and keep.
        assertTrue(repository.cleanupForDeletedConnectors() >= 2);
        assertEquals(0, repository.countForConnector("deleted-connector"));
        assertEquals(1, repository.countForConnector("entra-sample"));
    }

    @Test
    void cleanupLegacyDeletesOldFinishedLegacyStatusesWithTheirRows() {
        // Two minutes back. At that age the DONE row is removed by cleanupLegacy(60), while the
        // fresh DONE row below is not.
        long old = System.currentTimeMillis() - 120_000;
        // Counted first because legacy rows may already exist.
        int before = repository.countLegacySyncStatus();
        for (String status : List.of("DONE", "RUNNING")) {
            LegacyAoSyncStatus legacy = ao.create(LegacyAoSyncStatus.class, new DBParam("STATUS", status), new DBParam("LAST_MODIFIED_TIME", old));
            ao.create(LegacyAoSyncStatusMessage.class, new DBParam("AO_SYNC_STATUS_ID", legacy.getID()));
            ao.create(AoAtlasUserResult.class, new DBParam("SYNC_STATUS_ID", legacy.getID()));
        }
        ao.create(LegacyAoSyncStatus.class, new DBParam("STATUS", "DONE"), new DBParam("LAST_MODIFIED_TIME", System.currentTimeMillis()));
        // Only the old DONE row goes, leaving the old RUNNING and the fresh DONE rows as 2 more
        // than before; its user result goes with it, so only the RUNNING one's remains.
        assertEquals(1, repository.cleanupLegacy(60));
        assertEquals(before + 2, repository.countLegacySyncStatus());
        assertEquals(1, ao.count(AoAtlasUserResult.class));
    }
}
