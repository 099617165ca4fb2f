package de.priritor.usersync.impl;

import net.java.ao.Entity;

/**
 * How a sync was started; one row per {@link AoSyncStatus}.
 */
public interface AoSyncStatusAttributes extends Entity {
    /**
     * Refers to the status row by its id, not through a relation.
     */
    int getSyncStatusId();

    boolean isSimulate();

    boolean isScheduled();
}
