package de.priritor.usersync.impl.legacy;

import net.java.ao.Entity;

/**
 * User result table of earlier versions, rows of a {@link LegacyAoSyncStatus}.
 */
public interface AoAtlasUserResult extends Entity {
    /**
     * Id of the LegacyAoSyncStatus row this result belongs to.
     */
    int getSyncStatusId();
}
