package de.priritor.usersync.impl;

import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The common part of a stored configuration whose connector factory is not registered.
 */
@Getter
@Setter
public class UnavailableConnectorConfiguration implements ConnectorConfiguration {
    /**
     * Only the fields shared by all connector configurations, enough to list and name the
     * connector.
     */
    private String uniqueId;
    private String name;
    private String connectorClass;
    private long directoryId;
    private List<Map<String, Object>> userAttributeMapping = new ArrayList<>();
}
