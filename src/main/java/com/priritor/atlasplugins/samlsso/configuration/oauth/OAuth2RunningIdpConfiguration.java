/*
 * Read-only access to an OAuth2 IdP's settings for the sign-in flow. It holds the same data object
 * it hands to the base class, and each getter reads that object anew. The maps' entry sets and the
 * user-info endpoint list are returned as live views, not copies, so a change made through them
 * reaches the configuration.
 */
package com.priritor.atlasplugins.samlsso.configuration.oauth;

import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OAuthFlow;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Object holding the configuration for a certain IdP that signs users in through an OAuth2 flow.
 */
public class OAuth2RunningIdpConfiguration extends CommonRunningIdpConfiguration {
    /**
     * Read by every getter, so later changes to the data object show through.
     */
    private final OAuth2IdpConfigurationData oAuth2IdpConfigurationData;

    public OAuth2RunningIdpConfiguration(@Nonnull OAuth2IdpConfigurationData oAuth2IdpConfigurationData, @Nullable AtlasUserAdapter atlasUserAdapter) {
        // The same object serves the base class for idpId, user lookup and the common flags.
        super(oAuth2IdpConfigurationData, atlasUserAdapter);
        this.oAuth2IdpConfigurationData = oAuth2IdpConfigurationData;
    }

    public String getAuthEndpoint() {
        return oAuth2IdpConfigurationData.authEndpoint;
    }

    public String getTokenEndpoint() {
        return oAuth2IdpConfigurationData.tokenEndpoint;
    }

    public OAuthFlow getOauthFlow() {
        return oAuth2IdpConfigurationData.oAuthFlow;
    }

    /**
     * The scopes separated by blanks, as the scope parameter wants them.
     */
    public String getScopesAsString() {
        // ["openid", "email"] gives "openid email"; an empty list gives "".
        return String.join(" ", oAuth2IdpConfigurationData.scopes);
    }

    public String getClientId() {
        return oAuth2IdpConfigurationData.clientId;
    }

    public String getClientSecret() {
        return oAuth2IdpConfigurationData.clientSecret;
    }

    public boolean shouldSendLoginHint() {
        return oAuth2IdpConfigurationData.sendLoginHint;
    }

    public String getLoginHintParameterName() {
        return oAuth2IdpConfigurationData.loginHintParameterName;
    }

    public Set<Map.Entry<String, String>> getAdditionalAuthRequestParameters() {
        // A live view of the map, so removing an entry here removes it from the configuration.
        return oAuth2IdpConfigurationData.additionalAuthRequestParameters.entrySet();
    }

    public Set<Map.Entry<String, String>> getAuthEndpointRequestHeaders() {
        return oAuth2IdpConfigurationData.authEndpointRequestHeaders.entrySet();
    }

    public boolean usePkce() {
        return oAuth2IdpConfigurationData.usePkce;
    }

    public boolean isFetchUserInfo() {
        return oAuth2IdpConfigurationData.fetchUserInfo;
    }

    public List<String> getUserInfoEndpoints() {
        // The list itself, not a copy.
        return oAuth2IdpConfigurationData.userInfoEndpoints;
    }

    public String getAuthScheme() {
        return oAuth2IdpConfigurationData.authScheme;
    }
}
