/*
 * Wraps an OidcIdpConfigurationData for use at runtime. The getters read straight from the wrapped
 * data object, and the list getters hand out fresh copies. Signing keys are looked up by key id
 * through a cached JWK provider. That provider is built once in the constructor from the
 * configured key store url. Its cache size and expiry come from the global ConfigurationData, so
 * they stay fixed for the life of this object.
 */
package com.priritor.atlasplugins.samlsso.configuration.oidc;

import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidcandoauth.CaffeineCachedJwkProvider;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.JwksUriProvider;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Object holding the configuration for a certain IdP that works for our OIDC
 * integration.
 */
public class OidcRunningIdpConfiguration extends OAuth2RunningIdpConfiguration {
    /**
     * Kept by reference, so later changes to the passed data object show through every getter
     * here.
     */
    private final OidcIdpConfigurationData oidcIdpConfigurationData;
    /**
     * The JWK store holding the signing keys used by the IdP
     */
    private final CaffeineCachedJwkProvider jwkStore;

    public OidcRunningIdpConfiguration(@Nonnull OidcIdpConfigurationData oidcIdpConfigurationData,
                                       @Nullable AtlasUserAdapter atlasUserAdapter, @Nonnull ConfigurationData configData) {
        super(oidcIdpConfigurationData, atlasUserAdapter);
        this.oidcIdpConfigurationData = oidcIdpConfigurationData;
        // The provider reads keys from urlForJwtKeyStore. The cache is sized by oidcJwksCacheSize
        // and expires after oidcJwksCacheExpiresInMinutes, counted in minutes.
        this.jwkStore = new CaffeineCachedJwkProvider(new JwksUriProvider(oidcIdpConfigurationData.urlForJwtKeyStore),
                configData.oidcJwksCacheSize, configData.oidcJwksCacheExpiresInMinutes, TimeUnit.MINUTES);
    }

    public String getWellKnownUrl() {
        return oidcIdpConfigurationData.wellKnownUrl;
    }

    public String getIssuer() {
        return oidcIdpConfigurationData.issuer;
    }

    public String getPublicKeyStoreLink() {
        return oidcIdpConfigurationData.urlForJwtKeyStore;
    }

    public List<String> getSupportedScopes() {
        // Returns a copy, so callers cannot change the stored list through the result.
        return new ArrayList<>(oidcIdpConfigurationData.supportedScopes);
    }

    public List<String> getSupportedSigningAlgorithms() {
        return new ArrayList<>(oidcIdpConfigurationData.supportedSigningAlgorithms);
    }

    /**
     * The OIDC response_mode used in the authn requests for this IdP.
     */
    @Nonnull
    public String getResponseMode() {
        return oidcIdpConfigurationData.responseMode;
    }

    @Nullable
    public Jwk getKeyFromKeyStore(@Nullable String kid) throws JwkException {
        // A token header without a kid gets null back without touching the store. Errors from the
        // store lookup propagate as JwkException.
        if (kid == null) {
            return null;
        }
        return jwkStore.get(kid);
    }
}
