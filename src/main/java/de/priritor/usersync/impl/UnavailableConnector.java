/*
 * Provides a connector that can do nothing. All of its capability and edit flags report false and
 * it exposes no connector attributes. A sync attempt marks the run as failed through the status
 * facade instead of throwing, and any user lookup reports not found.
 */
package de.priritor.usersync.impl;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.spi.AbstractConnector;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnavailableConnector extends AbstractConnector<UnavailableConnectorConfiguration> {
    private static final Logger logger = LoggerFactory.getLogger(UnavailableConnector.class);

    public UnavailableConnector(@Nonnull ConnectorService connectorService, @Nonnull AtlasUserAdapter atlasUserAdapter, @Nonnull UnavailableConnectorConfiguration defaultConfiguration)
            throws ConfigurationFailedException {
        // Hands the given default configuration to the base class; this constructor has no setup
        // of its own.
        super(connectorService, atlasUserAdapter, defaultConfiguration, false, 0L, null);
    }

    @Override
    protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
        // The failure is recorded on the run's status with this class's logger, so a caller sees a
        // failed sync instead of an exception.
        syncStatusFacade.fail("Sync is not possible with the UnavailableConnector", logger);
    }

    @Override
    @Nonnull
    protected FindUserResult findUser(@Nonnull String identifier, MapStructuredData additionalData) {
        // Reports not found for every identifier, whatever additionalData contains.
        return FindUserResult.notFound();
    }

    @Override
    @Nonnull
    public Class<UnavailableConnectorConfiguration> getConfigurationClass() {
        return UnavailableConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        // Label shown for this connector type.
        return "Unavailable";
    }

    @Nonnull
    @Override
    public List<String> getConnectorAttributes() {
        return Collections.emptyList();
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return false;
    }

    @Override
    public boolean isCanSync() {
        return false;
    }

    @Override
    public boolean isCanGenerateSyncResult() {
        return false;
    }

    @Override
    public boolean isCanSyncSingleUser() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }
}
