package de.priritor.usersync.impl.legacy;

import net.java.ao.Entity;
import net.java.ao.OneToMany;

/**
 * Sync status table of earlier versions; only cleaned up.
 */
public interface LegacyAoSyncStatus extends Entity {
    String getStatus();

    long getLastModifiedTime();

    /**
     * Messages whose getAoSyncStatus points at this status row.
     */
    @OneToMany
    LegacyAoSyncStatusMessage[] getAoSyncStatusMessages();
}
