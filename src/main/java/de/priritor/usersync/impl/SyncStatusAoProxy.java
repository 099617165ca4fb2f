/*
 * A view of one sync status row, addressed by id, that caches nothing. Every getter reads the row
 * in its own transaction. Every change reads the row, applies the change, stamps the last-modified
 * time and saves, all in one transaction. Messages are separate rows linked through
 * AO_SYNC_STATUS_ID, and user result counts are delegated to the repository.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;

import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncUserResultRepository;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.java.ao.DBParam;

import org.slf4j.Logger;

/**
 * A {@link SyncStatus} that reads and writes its {@link AoSyncStatus} row on every call.
 */
public class SyncStatusAoProxy implements SyncStatus, SyncStatusFacade {
    private final ActiveObjects ao;
    private final SyncUserResultRepository syncUserResultRepository;
    private final int id;

    public SyncStatusAoProxy(ActiveObjects ao, SyncUserResultRepository syncUserResultRepository, int id) {
        this.ao = ao;
        this.syncUserResultRepository = syncUserResultRepository;
        this.id = id;
    }

    private AoSyncStatus row() {
        // Reading afresh on each call lets a caller see what the background run has written.
        return ao.executeInTransaction(() -> ao.get(AoSyncStatus.class, id));
    }

    private void update(Consumer<AoSyncStatus> change) {
        ao.executeInTransaction(() -> {
            AoSyncStatus row = ao.get(AoSyncStatus.class, id);
            change.accept(row);
            // Every change, adding a message included, moves lastModifiedTime.
            row.setLastModifiedTime(new Date().getTime());
            row.save();
            return null;
        });
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getConnectorUID() {
        return row().getConnUID();
    }

    @Override
    public String getClusterNode() {
        return row().getClusterNode();
    }

    @Override
    public Task.Status getStatus() {
        // The stored text is read back with valueOf, so it must be the name of a constant, or
        // IllegalArgumentException follows.
        return Task.Status.valueOf(row().getStatus());
    }

    @Override
    public void setStatus(Task.Status status) {
        update(row -> row.setStatus(status.toString()));
    }

    @Override
    public Result getResult() {
        return Result.valueOf(row().getResult());
    }

    @Override
    public void setResult(Result result) {
        update(row -> row.setResult(result.toString()));
    }

    @Override
    public List<String> getMessages() {
        // The message rows are ordered by ascending row id before their texts are returned.
        return ao.executeInTransaction(() -> Arrays.stream(row().getAoSyncStatusMessages()).sorted(Comparator.comparingInt(AoSyncStatusMessage::getID)).map(AoSyncStatusMessage::getMessage)
                                                   .collect(Collectors.toList()));
    }

    @Override
    public void addMessage(String message) {
        // The message row is created inside update, so adding a message also stamps the status
        // row's modification time. The status row itself is left unchanged.
        update(row -> ao.create(AoSyncStatusMessage.class, new DBParam("MESSAGE", message), new DBParam("AO_SYNC_STATUS_ID", id)));
    }

    @Override
    public void fail(String message, Logger logger) {
        // Sets the FAILED result but leaves the task status as it is; the caller sets DONE.
        logger.error("Sync {} failed: {}", id, message);
        addMessage(message);
        setResult(Result.FAILED);
    }

    @Override
    public int countUserResults() {
        return syncUserResultRepository.count(id);
    }
}
