package com.priritor.atlasplugins.samlsso.configuration.oidc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OAuthFlow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A root Bean class for the configuration options for a certain OIDC IdP that
 * works with OAuth2 frontchannel flow (such as authn code flow)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude()
public class OidcIdpConfigurationData extends OAuth2IdpConfigurationData {
    /**
     * The url for the well-known endpoint
     */
    public String wellKnownUrl;
    /**
     * The issuer as configured in the IdP
     */
    public String issuer;
    /**
     * The url of the key store that describes the public keys of the IdP
     */
    public String urlForJwtKeyStore;
    /**
     * The supported signing algorithms that are advertised in the well-known
     * endpoint
     */
    public List<String> supportedSigningAlgorithms = new ArrayList<>();
    /**
     * The supported scopes that are advertised in the well-known endpoint
     */
    public List<String> supportedScopes = new ArrayList<>();

    /**
     * The response_mode used in the authn requests
     */
    public String responseMode;

    /**
     * Defaults for a new OIDC IdP; the copy constructor below copies field values instead of
     * applying these defaults.
     */
    public OidcIdpConfigurationData() {
        protocolType = ProtocolType.OIDC;
        // openid is always requested
        this.scopes = Collections.singletonList("openid");
        // Authn code flow is used for OIDC
        this.oAuthFlow = OAuthFlow.AUTHN_CODE;
        // User info is not fetched by default
        this.fetchUserInfo = false;
        // Auth scheme kept by this configuration; it is set here, not inherited, so a new OIDC IdP
        // always starts with "Bearer".
        this.authScheme = "Bearer";
        // PKCE is off by default
        this.usePkce = false;
        // The browser posts the response back to the server
        this.responseMode = "form_post";
    }

    /**
     * A copy constructor that essentially works as a clone; the IdP id is taken
     * from the client id.
     */
    public OidcIdpConfigurationData(OidcIdpConfigurationData source) {
        // The superclass copies the inherited OAuth2 fields, including clientId, which must be set
        // before idpId is derived from it below.
        super(source);
        this.wellKnownUrl = source.wellKnownUrl;
        this.issuer = source.issuer;
        this.urlForJwtKeyStore = source.urlForJwtKeyStore;
        // The lists are copied so that editing the clone's scopes or algorithms never changes the
        // source configuration.
        this.supportedScopes = new ArrayList<>(source.supportedScopes);
        this.supportedSigningAlgorithms = new ArrayList<>(source.supportedSigningAlgorithms);
        this.responseMode = source.responseMode;
        // The clone's idpId always equals its clientId, so two IdPs with the same client id end up
        // with the same idpId.
        this.idpId = this.clientId;
    }
}
