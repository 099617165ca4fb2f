/*
 * Base validator for one IdP's settings, generic in the data subclass so that protocol validators
 * receive their own type. It gathers every problem into one ValidationResult keyed by field name
 * instead of stopping at the first. It checks the user id attribute, passes the attribute
 * transformations to their own validator, and checks the update connector against the connectors
 * known to the user sync.
 */
package com.priritor.atlasplugins.samlsso.configuration.validation;

import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData.UserUpdateMethod;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfigValidator;
import de.priritor.usersync.api.UserSyncService;

import javax.annotation.Nonnull;

/**
 * Validates what every IdP configuration has; the validator of each protocol adds its own fields.
 */
public abstract class CommonIdpConfigurationDataValidator<T extends CommonIdpConfigurationData> {

    private final AttributeTransformationConfigValidator attributeTransformationConfigValidator;
    private final UserSyncService userSyncService;

    protected CommonIdpConfigurationDataValidator(AttributeTransformationConfigValidator attributeTransformationConfigValidator, UserSyncService userSyncService) {
        this.attributeTransformationConfigValidator = attributeTransformationConfigValidator;
        this.userSyncService = userSyncService;
    }

    public ValidationResult validate(@Nonnull T idpConfigurationData, @Nonnull ConfigurationData configurationData) {
        // Collects every message before returning, so the form can show all problems at once.
        ValidationResult vr = ValidationResult.create();
        if (StringUtil.isNullOrEmpty(idpConfigurationData.userIdAttribute)) {
            // Both null and empty count as missing.
            vr.add("userIdAttribute", "You must name the attribute that holds the user name");
        }
        // The transformation validator's result is added under one key.
        vr.add("attributeTransformations", attributeTransformationConfigValidator.validate(idpConfigurationData.attributeTransformations));
        // A connector-based update needs one of the connectors that the user sync knows
        if (idpConfigurationData.userUpdateMethod == UserUpdateMethod.CONNECTOR || idpConfigurationData.userUpdateMethod == UserUpdateMethod.CONNECTORANDSAML) {
            // Each available connector's unique id, its pair value, is compared with the
            // configured id. A null configured id matches none of them and gets the message.
            if (userSyncService.getAvailableConnectorNamesAndUniqueIds().stream()
                    .noneMatch(connector -> connector.getValue().equals(idpConfigurationData.userUpdateConnectorId))) {
                vr.add("userUpdateConnectorId", "Choose one of the connectors for the user update");
            }
        }
        return vr;
    }
}
