package de.priritor.usersync.external.api.service;

/**
 * The user sync as other plug-ins see it; {@link de.priritor.usersync.api.UserSyncService} adds the members.
 */
public interface ExternalUserSyncService {
}
