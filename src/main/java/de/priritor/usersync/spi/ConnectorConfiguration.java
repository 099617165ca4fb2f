package de.priritor.usersync.spi;

import java.util.List;
import java.util.Map;

/**
 * The configuration of a connector, stored as JSON.
 */
public interface ConnectorConfiguration {

	/**
	 * Key under which the connector's data is stored, such as the OAuth tokens.
	 */
	String getUniqueId();

	String getName();

	/**
	 * @return the id of the host directory that the connector's users belong to
	 */
	long getDirectoryId();

	/**
	 * @return the mappings of connector fields (connectorFieldExpression) to user attributes (targetName)
	 */
	List<Map<String, Object>> getUserAttributeMapping();
}
