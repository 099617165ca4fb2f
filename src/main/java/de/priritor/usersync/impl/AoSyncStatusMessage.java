/*
 * One message of a sync status, as a row linked to its AoSyncStatus.
 */
package de.priritor.usersync.impl;

import net.java.ao.Entity;

public interface AoSyncStatusMessage extends Entity {
    String getMessage();

    AoSyncStatus getAoSyncStatus();

    void setAoSyncStatus(AoSyncStatus aoSyncStatus);
}
