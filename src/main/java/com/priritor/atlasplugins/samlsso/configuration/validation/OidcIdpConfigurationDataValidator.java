/*
 * Checks an OIDC IdP configuration in three stages, all writing into one ValidationResult. The
 * shared IdP checks run first, then the common OAuth2 checks. OIDC-specific findings are added
 * last, each keyed by field name. Every problem is collected rather than stopping at the first
 * one. A missing wellKnownUrl is reported through the three-argument add with a null second value,
 * and its message only recommends using the import.
 */
package com.priritor.atlasplugins.samlsso.configuration.validation;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.oidcandoauth.OidcAndOAuthCommonHelpers;

import de.priritor.commons.util.CollectionUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfigValidator;
import de.priritor.usersync.api.UserSyncService;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Validator for {@link OidcIdpConfigurationData}
 */
@Component
@ExportAsService(OidcIdpConfigurationDataValidator.class)
public class OidcIdpConfigurationDataValidator extends CommonIdpConfigurationDataValidator<OidcIdpConfigurationData> {

    @Inject
    public OidcIdpConfigurationDataValidator(AttributeTransformationConfigValidator attributeTransformationConfigValidator, UserSyncService userSyncService) {
        super(attributeTransformationConfigValidator, userSyncService);
    }

    @Override
    public ValidationResult validate(@Nonnull OidcIdpConfigurationData oidcIdpConfigurationData, @Nonnull ConfigurationData configurationData) {
        // The base checks run first so that their findings, the OAuth2 ones and the OIDC ones all
        // end up in the single result that is returned.
        ValidationResult vr = super.validate(oidcIdpConfigurationData, configurationData);
        OidcAndOAuthCommonHelpers.validateOAuth2Basics(oidcIdpConfigurationData, configurationData, vr);
        if (oidcIdpConfigurationData.fetchUserInfo) {
            if (CollectionUtil.isNullOrEmpty(oidcIdpConfigurationData.userInfoEndpoints)) {
                vr.add("userInfoEndpoints", "When fetching the user info, you must provide the userInfo endpoint url");
            } else {
                // When endpoints are present, whatever validateUserInfoEndpoints returns is added
                // under the same userInfoEndpoints key.
                vr.add("userInfoEndpoints", OidcAndOAuthCommonHelpers.validateUserInfoEndpoints(oidcIdpConfigurationData));
            }
        }

        // A null or empty scope list gets the first message. A non-empty list that lacks the exact
        // string openid gets the second.
        if (CollectionUtil.isNullOrEmpty(oidcIdpConfigurationData.scopes)) {
            vr.add("scopes", "You must add openid at least for scopes");
        } else if (!oidcIdpConfigurationData.scopes.contains("openid")) {
            vr.add("scopes", "You must add openid as the first scope!");
        }
        if (StringUtil.isNullOrEmpty(oidcIdpConfigurationData.issuer)) {
            vr.add("issuer", "Issuer cannot be empty");
        }
        if (StringUtil.isNullOrEmpty(oidcIdpConfigurationData.urlForJwtKeyStore)) {
            vr.add("urlForJwtKeyStore", "You must provide the url of the JWT key store");
        }
        if (StringUtil.isNullOrEmpty(oidcIdpConfigurationData.wellKnownUrl)) {
            vr.add("wellKnownUrl", null, "While you can also add the needed urls below by hand, we recommend to add the well-known-url and using the import");
        }
        // Both SAML-based update methods, alone or combined with the connector, are rejected for
        // OIDC. Any other update method passes this check.
        if (oidcIdpConfigurationData.userUpdateMethod == CommonIdpConfigurationData.UserUpdateMethod.SAML || oidcIdpConfigurationData.userUpdateMethod == CommonIdpConfigurationData.UserUpdateMethod.CONNECTORANDSAML) {
            vr.add("userUpdateMethod", "Update from SAML (and Connector) is not available for Oidc.");
        }
        // The default constructor sets form_post, so this fires only when the value was cleared or
        // deserialized as null or empty.
        if (StringUtil.isNullOrEmpty(oidcIdpConfigurationData.responseMode)) {
            vr.add("responseMode", "You must set a response_mode. Choose 'form_post' when in doubt");
        }
        return vr;
    }
}
