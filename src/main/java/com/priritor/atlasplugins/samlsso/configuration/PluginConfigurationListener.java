package com.priritor.atlasplugins.samlsso.configuration;

/**
 * Told by RunningConfiguration when the configuration was loaded or removed.
 */
public interface PluginConfigurationListener {
    /**
     * Called on every load, after the new configuration is in place.
     */
    void configurationUpdated();

    void configurationCleared();
}
