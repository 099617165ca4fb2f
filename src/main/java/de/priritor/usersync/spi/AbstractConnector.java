/*
 * Holds what every connector shares: the connector service, the user adapter, its configuration
 * and an optional HTTP client, all fixed at construction. The public sync and findUserToSync
 * delegate straight to the abstract doSync and findUser that subclasses implement. The unique id
 * and name are read from the configuration on each call, so they follow that object rather than a
 * copy.
 */
package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.AccessTokenException;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.OkHttpClient;

/**
 * Base of the connectors: holds the configuration and the services a sync writes through.
 */
public abstract class AbstractConnector<C extends ConnectorConfiguration> implements Connector<C> {

	protected final ConnectorService connectorService;
	protected final AtlasUserAdapter atlasUserAdapter;
	/**
	 * Typed as C so subclasses read their own configuration fields without casts; getConfiguration
	 * hands out this same instance.
	 */
	protected final C configuration;
	/**
	 * null for a connector that calls nothing over HTTP
	 */
	protected final OkHttpClient httpClient;

	protected AbstractConnector(@Nonnull ConnectorService connectorService, @Nonnull AtlasUserAdapter atlasUserAdapter, @Nonnull C configuration,
		boolean fullInitialisation, long timestampConfigChanged, @Nullable OkHttpClient httpClient) {
		this.connectorService = connectorService;
		this.atlasUserAdapter = atlasUserAdapter;
		this.configuration = configuration;
		this.httpClient = httpClient;
	}

	/**
	 * Reads the users and hands each to the sync function; failures are reported through the
	 * sync status.
	 */
	protected abstract void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade);

	/**
	 * The checked AccessTokenException and IOException pass unchanged through findUserToSync to
	 * its caller.
	 */
	@Nonnull
	protected abstract FindUserResult findUser(@Nonnull String identifier, @Nullable MapStructuredData additionalData) throws AccessTokenException, IOException;

	@Override
	public void sync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
		// Nothing is added around doSync, so any status reporting and error handling is up to the
		// subclass.
		doSync(syncFunction, syncStatusFacade);
	}

	@Nonnull
	@Override
	public FindUserResult findUserToSync(@Nonnull String identifier, @Nullable MapStructuredData additionalData) throws AccessTokenException, IOException {
		return findUser(identifier, additionalData);
	}

	@Nonnull
	@Override
	public String getUniqueId() {
		return configuration.getUniqueId();
	}

	@Nonnull
	@Override
	public String getName() {
		return configuration.getName();
	}

	@Nonnull
	@Override
	public C getConfiguration() {
		return configuration;
	}
}
