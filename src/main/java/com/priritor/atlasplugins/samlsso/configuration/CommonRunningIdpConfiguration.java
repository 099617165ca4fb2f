package com.priritor.atlasplugins.samlsso.configuration;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.StructuredData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Object holding what every IdP's running configuration has.
 */
public class CommonRunningIdpConfiguration {
    /**
     * Read on every call, so changes to the data object show through.
     */
    private final CommonIdpConfigurationData idpConfigurationData;
    @Nullable
    private final AtlasUserAdapter atlasUserAdapter;

    public CommonRunningIdpConfiguration(@Nonnull CommonIdpConfigurationData idpConfigurationData, @Nullable AtlasUserAdapter atlasUserAdapter) {
        this.idpConfigurationData = idpConfigurationData;
        this.atlasUserAdapter = atlasUserAdapter;
    }

    public String getIdpId() {
        return idpConfigurationData.idpId;
    }

    public boolean isEnableAdditionalAuthentication() {
        return idpConfigurationData.enableAdditionalAuthentication;
    }

    public boolean isHidePasswordFieldForAdditionalAuthentication() {
        return idpConfigurationData.hidePasswordFieldForAdditionalAuthentication;
    }

    /**
     * The host user named by the user id attribute of the claims; null when the attribute is
     * missing or the host does not know the user.
     */
    @Nullable
    public String findUserName(@Nonnull StructuredData claims) {
        // Looked up by the configured attribute name in the claims as a string map.
        Object value = claims.asStringMap().get(idpConfigurationData.userIdAttribute);
        // The claim value is passed on as its toString(). Without an adapter the result is null,
        // just as for a missing attribute.
        return value == null || atlasUserAdapter == null ? null : atlasUserAdapter.findUserName(value.toString());
    }
}
