/*
 * Keeps every connector configuration in one JSON object, unique id to configuration, stored as a
 * string under one global plug-in settings key. Factories are registered by connector class name.
 * load looks up the factory through the configuration's connectorClass and falls back to an
 * UnavailableConnector when none is registered. Every read parses the stored object again, and
 * every save rewrites the whole object. createWithConfiguration and configure are synchronized on
 * this instance.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorAndValidationResult;
import de.priritor.usersync.api.ConnectorServiceWithJsonNodeMethods;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.AbstractOAuthConnectorFactory;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.util.UserSyncPluginProperties;
import de.priritor.usersync.util.UserSyncUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the connector configurations as one JSON object (unique id to configuration) in the host's
 * global plug-in settings and creates the connectors through the factory of their connectorClass.
 */
@Named("connectorService")
public class ConnectorServiceImpl implements ConnectorServiceWithJsonNodeMethods {
    private static final Logger logger = LoggerFactory.getLogger(ConnectorServiceImpl.class);
    /**
     * A single settings key holds all the configurations, so every save writes the full set.
     */
    private static final String CONNECTORS_KEY = UserSyncPluginProperties.get("pluginkey") + ":usersync.connectors";
    /**
     * factories by the name of their connector class
     */
    private final Map<String, AbstractOAuthConnectorFactory<?, ?>> factories = new ConcurrentHashMap<>();
    private final PluginSettingsFactory pluginSettingsFactory;
    private final AtlasUserAdapter atlasUserAdapter;
    private final ConnectorStorageManager connectorStorageManager;

    @Inject
    public ConnectorServiceImpl(@ComponentImport PluginSettingsFactory pluginSettingsFactory, AtlasUserAdapter atlasUserAdapter, ConnectorStorageManager connectorStorageManager) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.atlasUserAdapter = atlasUserAdapter;
        this.connectorStorageManager = connectorStorageManager;
    }

    @Override
    public void registerFactory(@Nonnull AbstractOAuthConnectorFactory<?, ?> factory) throws ConnectorFactoryAlreadyRegisteredException {
        String connectorClass = factory.getConnectorClass().getName();
        // putIfAbsent checks and inserts in one step. A second factory for the same class is
        // rejected and the first one stays.
        if (factories.putIfAbsent(connectorClass, factory) != null) {
            throw new ConnectorFactoryAlreadyRegisteredException("A factory for " + connectorClass + " is registered already");
        }
    }

    @Nonnull
    @Override
    public List<ConnectorAndValidationResult<?, ?>> getConnectors() {
        List<ConnectorAndValidationResult<?, ?>> connectors = new ArrayList<>();
        // Iterating the object node yields its field values, the configurations. One that fails to
        // load is logged and left out so that it does not block the list.
        for (JsonNode configuration : readConfigurations()) {
            try {
                connectors.add(load(configuration));
            } catch (ConfigurationFailedException e) {
                logger.warn("Connector {} could not be loaded", configuration.path("uniqueId").asText(), e);
            }
        }
        return connectors;
    }

    @Nonnull
    @Override
    public ConnectorAndValidationResult<?, ?> getConnectorByUniqueId(@Nonnull String uniqueId) throws ConnectorNotFoundException, ConfigurationFailedException {
        // ObjectNode.get returns null for an absent field, which marks an unknown unique id.
        JsonNode configuration = readConfigurations().get(uniqueId);
        if (configuration == null) {
            throw new ConnectorNotFoundException("No connector has the unique id " + uniqueId);
        }
        return load(configuration);
    }

    @Override
    public boolean connectorExists(@Nonnull String uniqueId) {
        return readConfigurations().has(uniqueId);
    }

    @Nonnull
    @Override
    public ConnectorStorageManager getConnectorStorageManager() {
        return connectorStorageManager;
    }

    @Nonnull
    @Override
    public synchronized Connector<?> createWithConfiguration(@Nonnull JsonNode configuration) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        // The deep copy keeps the puts below from changing the caller's node.
        ObjectNode node = configuration.deepCopy();
        AbstractOAuthConnectorFactory<?, ?> factory = getFactory(node);
        node.put("directoryId", atlasUserAdapter.createDirectory(node.path("name").asText()));
        // The configuration is saved whatever the factory's validation result is; configure, by
        // contrast, saves only valid results.
        Connector<?> connector = factory.load(node).getConnector();
        save(connector.getConfiguration());
        return connector;
    }

    @Nonnull
    @Override
    public synchronized ConnectorAndValidationResult<?, ?> configure(@Nonnull String uniqueId, @Nonnull JsonNode configuration)
            throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        // The stored directory id is kept and overrides any id in the input. The unique id is
        // forced to the addressed one, so configure cannot move a configuration to another key. An
        // unknown id throws ConnectorNotFoundException before anything is parsed.
        long directoryId = getConnectorByUniqueId(uniqueId).getConnector().getConfiguration().getDirectoryId();
        ObjectNode node = configuration.deepCopy();
        node.put("uniqueId", uniqueId);
        node.put("directoryId", directoryId);
        ConnectorAndValidationResult<?, ?> connectorAndValidationResult = getFactory(node).load(node);
        // An invalid result is returned unsaved, so the caller can still see its validation
        // errors.
        if (connectorAndValidationResult.getValidationResult().isValid()) {
            save(connectorAndValidationResult.getConnector().getConfiguration());
        }
        return connectorAndValidationResult;
    }

    @Nonnull
    private AbstractOAuthConnectorFactory<?, ?> getFactory(@Nonnull JsonNode configuration) throws ConnectorFactoryNotAvailableException {
        // path().asText() gives "" when connectorClass is missing, which then finds no factory and
        // throws.
        String connectorClass = configuration.path("connectorClass").asText();
        AbstractOAuthConnectorFactory<?, ?> factory = factories.get(connectorClass);
        if (factory == null) {
            throw new ConnectorFactoryNotAvailableException("No connector factory is registered for " + connectorClass);
        }
        return factory;
    }

    @Nonnull
    private ConnectorAndValidationResult<?, ?> load(@Nonnull JsonNode configuration) throws ConfigurationFailedException {
        // Unlike getFactory, a missing factory does not throw here. Only the common fields are
        // read, so the connector stays listed as unavailable.
        AbstractOAuthConnectorFactory<?, ?> factory = factories.get(configuration.path("connectorClass").asText());
        if (factory != null) {
            return factory.load(configuration);
        }
        try {
            UnavailableConnectorConfiguration unavailableConfiguration = UserSyncUtils.OBJECT_MAPPER.treeToValue(configuration, UnavailableConnectorConfiguration.class);
            return new ConnectorAndValidationResult<>(new UnavailableConnector(this, atlasUserAdapter, unavailableConfiguration), ValidationResult.create());
        } catch (JsonProcessingException e) {
            throw new ConfigurationFailedException("The configuration could not be read: " + e.getOriginalMessage());
        }
    }

    @Nonnull
    private ObjectNode readConfigurations() {
        Object stored = settings().get(CONNECTORS_KEY);
        // The stored value is taken as the string of a JSON object. When nothing is stored yet, an
        // empty object stands for no connectors.
        return stored == null ? UserSyncUtils.OBJECT_MAPPER.createObjectNode() : (ObjectNode) JSONUtil.asJsonNode((String) stored);
    }

    private void save(@Nonnull ConnectorConfiguration configuration) {
        // This is a read-modify-write of the whole object, replacing the entry under the
        // configuration's unique id.
        ObjectNode configurations = readConfigurations();
        configurations.set(configuration.getUniqueId(), UserSyncUtils.OBJECT_MAPPER.valueToTree(configuration));
        settings().put(CONNECTORS_KEY, configurations.toString());
    }

    private PluginSettings settings() {
        return pluginSettingsFactory.createGlobalSettings();
    }
}
