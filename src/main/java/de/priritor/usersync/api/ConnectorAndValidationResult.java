package de.priritor.usersync.api;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import lombok.Value;

/**
 * A connector together with the validation result of its configuration.
 */
@Value
public class ConnectorAndValidationResult<C extends ConnectorConfiguration, T extends Connector<C>> {

	T connector;
	ValidationResult validationResult;
}
