package de.priritor.usersync.impl;

import net.java.ao.Entity;

/**
 * What a sync did with one user.
 */
public interface AoSyncUserResult extends Entity {
    /**
     * Plain id of the AoSyncStatus row, stored in the SYNC_STATUS_ID column.
     */
    int getSyncStatusId();

    String getOperation();

    String getResultJson();

    boolean isSuccess();
}
