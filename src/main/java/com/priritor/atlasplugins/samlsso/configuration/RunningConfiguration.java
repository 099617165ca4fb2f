/*
 * Holds the configuration in use and rebuilds it in load(), which runs when this add-on's
 * PluginEnabledEvent arrives or when called directly. load() reads a JSON string from the global
 * plug-in settings, parses it, builds running configurations for the IdPs whose protocolType is
 * OIDC, swaps the two volatile fields and then tells the registered listeners. Readers use the
 * fields without locking and always get a complete configuration, because each field is replaced
 * whole. Until the first successful load, the getters return the defaults of a new
 * ConfigurationData.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.Defaults;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.util.UserSyncPluginProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The configuration in use: ConfigurationData from the host's plug-in settings and the running
 * configurations of its IdPs, keyed by idpId.
 */
@Component("pluginConfiguration")
public class RunningConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(RunningConfiguration.class);

    public enum OverrideLoggedOutUrlMethod { REDIRECT_SSO_ONLY }

    public enum IdpSelectionMethod { FIRST }

    private final PluginSettingsFactory pluginSettingsFactory;
    private final AtlasUserAdapter atlasUserAdapter;
    /**
     * Copy-on-write, so listeners can be added or removed while load() is notifying them.
     */
    private final List<PluginConfigurationListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts with the defaults, so getters called before load() never see null.
     */
    private volatile ConfigurationData configurationData = new ConfigurationData();
    /**
     * Insertion order follows the configured IdP order, and getRunningIdpConfigurations returns
     * them in that order.
     */
    private volatile Map<String, CommonRunningIdpConfiguration> runningIdpConfigurations = new LinkedHashMap<>();

    @Inject
    public RunningConfiguration(@ComponentImport PluginSettingsFactory pluginSettingsFactory, @ComponentImport EventPublisher eventPublisher, AtlasUserAdapter atlasUserAdapter) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.atlasUserAdapter = atlasUserAdapter;
        // Registration is needed for the @EventListener method below to receive events.
        eventPublisher.register(this);
    }

    // Loading waits for the plug-in's start, when all listeners are there
    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        // Enable events of other add-ons are ignored.
        if (UserSyncPluginProperties.get("pluginkey").equals(event.getPlugin().getKey())) {
            load();
        }
    }

    /**
     * Reads the stored configuration and tells the listeners; without one the defaults apply.
     */
    public void load() {
        // The stored value is expected to be a JSON string.
        Object stored = pluginSettingsFactory.createGlobalSettings().get(ConfigurationData.getPluginSettingsKey("config"));
        ConfigurationData data;
        try {
            // With nothing stored, a fresh default configuration is used and the listeners are
            // still told.
            data = stored == null ? new ConfigurationData() : new ObjectMapper().readValue((String) stored, ConfigurationData.class);
        } catch (IOException e) {
            logger.error("Could not read the stored configuration, keeping the one in use", e);
            // On a parse error both fields keep their previous values and no listener is notified.
            return;
        }
        Map<String, CommonRunningIdpConfiguration> running = new LinkedHashMap<>();
        // A later IdP with the same idpId replaces the earlier one in the map.
        for (CommonIdpConfigurationData idp : data.idpConfigurations) {
            if (idp.protocolType == ProtocolType.OIDC) {
                // The cast relies on Jackson having built an OidcIdpConfigurationData for the OIDC
                // type id.
                running.put(idp.idpId, new OidcRunningIdpConfiguration((OidcIdpConfigurationData) idp, atlasUserAdapter, data));
            }
        }
        configurationData = data;
        // The map is assigned only after it is fully built, so readers never see it half-filled.
        runningIdpConfigurations = running;
        logger.info("Loaded configuration with {} running IdP(s)", running.size());
        // Listeners run after the swap, so they read the new configuration.
        listeners.forEach(PluginConfigurationListener::configurationUpdated);
    }

    public void addListener(PluginConfigurationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PluginConfigurationListener listener) {
        listeners.remove(listener);
    }

    public ConfigurationData getConfigurationData() {
        return configurationData;
    }

    public CommonRunningIdpConfiguration getRunningIdpConfiguration(String idpId) {
        return runningIdpConfigurations.get(idpId);
    }

    public List<CommonRunningIdpConfiguration> getRunningIdpConfigurations() {
        // Returns a copy, so callers cannot change the running map.
        return new ArrayList<>(runningIdpConfigurations.values());
    }

    public int getClockSkew() {
        return configurationData.clockSkew;
    }

    public int getTrackerStorageHours() {
        return configurationData.trackerStorageHours;
    }

    public int getTrackerCleanupIntervalInMinutes() {
        return configurationData.trackerCleanupIntervalInMinutes;
    }

    public int getResponseIdStorageIntervalInHours() {
        return configurationData.responseIdStorageIntervalInHours;
    }

    public String getErrorPageTemplate() {
        String template = configurationData.errorPageTemplate;
        // A null or empty template falls back to the default one.
        return StringUtil.isNullOrEmpty(template) ? Defaults.DEFAULT_ERRORPAGETEMPLATE : template;
    }

    public String getLoggedOutPageTemplate() {
        String template = configurationData.loggedOutPageTemplate;
        return StringUtil.isNullOrEmpty(template) ? Defaults.DEFAULT_LOGGEDOUTPAGETEMPLATE : template;
    }
}
