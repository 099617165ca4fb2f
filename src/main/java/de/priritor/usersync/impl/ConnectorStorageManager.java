/*
 * Stores string values for each connector in the global plug-in settings. The key is built from
 * the prefix, the connector's unique id, a dot and the value's key. For connector "c1" and key
 * "token" that gives <pluginkey>:usersync.storage.c1.token. get wraps an absent value in an empty
 * Optional.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import de.priritor.usersync.util.UserSyncPluginProperties;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Values that a connector keeps for itself (tokens, for example), in the host's global plug-in
 * settings.
 */
@Named("connectorStorageManager")
public class ConnectorStorageManager {
    private static final String KEY_PREFIX = UserSyncPluginProperties.get("pluginkey") + ":usersync.storage.";
    private final PluginSettingsFactory pluginSettingsFactory;

    @Inject
    public ConnectorStorageManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    @Nonnull
    public Optional<String> get(@Nonnull String connectorUniqueId, @Nonnull String key) {
        // The cast expects a String, which is the only type put writes.
        return Optional.ofNullable((String) settings().get(KEY_PREFIX + connectorUniqueId + "." + key));
    }

    public void put(@Nonnull String connectorUniqueId, @Nonnull String key, @Nonnull String value) {
        settings().put(KEY_PREFIX + connectorUniqueId + "." + key, value);
    }

    public void remove(@Nonnull String connectorUniqueId, @Nonnull String key) {
        settings().remove(KEY_PREFIX + connectorUniqueId + "." + key);
    }

    private PluginSettings settings() {
        return pluginSettingsFactory.createGlobalSettings();
    }
}
