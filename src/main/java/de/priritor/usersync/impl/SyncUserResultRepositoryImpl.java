/*
 * Writes one AoSyncUserResult row per user handled by a sync and counts those rows for a sync
 * status id, each call in its own transaction.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.usersync.api.SyncUserResultRepository;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

@Named
public class SyncUserResultRepositoryImpl implements SyncUserResultRepository {
    private final ActiveObjects ao;

    @Inject
    public SyncUserResultRepositoryImpl(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void add(int syncStatusId, @Nonnull String operation, @Nonnull String resultJson, boolean success) {
        // add and count must address the same column. add takes its name from
        // SyncStatusRepositoryImpl.SYNC_STATUS_ID, while count names it literally.
        ao.executeInTransaction(() -> ao.create(AoSyncUserResult.class, new DBParam(SyncStatusRepositoryImpl.SYNC_STATUS_ID, syncStatusId), new DBParam("OPERATION", operation),
                new DBParam("RESULT_JSON", resultJson), new DBParam("SUCCESS", success)));
    }

    @Override
    public int count(int syncStatusId) {
        // A sync without result rows counts 0.
        return ao.executeInTransaction(() -> ao.count(AoSyncUserResult.class, Query.select().where("SYNC_STATUS_ID = ?", syncStatusId)));
    }
}
