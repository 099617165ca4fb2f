package de.priritor.usersync.impl;

import net.java.ao.Entity;
import net.java.ao.OneToMany;

/**
 * Table row of a {@link de.priritor.usersync.api.SyncStatus}.
 */
public interface AoSyncStatus extends Entity {
    /**
     * The connector's unique id.
     */
    String getConnUID();

    /**
     * Numeric id of legacy connectors, 0 for the others.
     */
    int getConnectorId();

    String getStatus();

    void setStatus(String status);

    String getResult();

    void setResult(String result);

    String getClusterNode();

    long getCreatedTime();

    long getLastModifiedTime();

    void setLastModifiedTime(long lastModifiedTime);

    String getResultFilePath();

    /**
     * Returned in no set order; SyncStatusAoProxy sorts them by ID.
     */
    @OneToMany
    AoSyncStatusMessage[] getAoSyncStatusMessages();
}
