/*
 * Checks plugin settings keys: the plugin prefix plus the name, with an extra middle segment by
 * default and none when false is passed.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConfigurationDataTest {

    @Test
    void settingsKeys() {
        assertEquals("com.priritor.atlasplugins.samlsso:15:config", ConfigurationData.getPluginSettingsKey("config"));
        assertEquals("com.priritor.atlasplugins.samlsso:config", ConfigurationData.getPluginSettingsKey("config", false));
    }
}
