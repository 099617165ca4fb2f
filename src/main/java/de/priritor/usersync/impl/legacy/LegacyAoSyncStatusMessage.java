/*
 * Legacy status-message row that points back to its owning sync status.
 */
package de.priritor.usersync.impl.legacy;

import net.java.ao.Entity;

public interface LegacyAoSyncStatusMessage extends Entity {
    LegacyAoSyncStatus getAoSyncStatus();
}
