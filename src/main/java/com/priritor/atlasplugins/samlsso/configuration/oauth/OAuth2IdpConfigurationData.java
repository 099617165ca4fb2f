/*
 * Stored settings of an IdP that signs users in through OAuth2, read and written as JSON. Fields
 * the JSON omits keep their defaults: the authorization code flow, "login_hint" as the hint
 * parameter name, and empty lists and maps. The copy constructor copies every field and puts lists
 * and maps into new containers, so a copy can be edited without touching its source.
 */
package com.priritor.atlasplugins.samlsso.configuration.oauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OAuthFlow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration options for a certain IdP that signs users in through an OAuth2 flow
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude()
public class OAuth2IdpConfigurationData extends CommonIdpConfigurationData {
    public String clientId;
    public String clientSecret;
    public String authEndpoint;
    public String tokenEndpoint;
    /**
     * Joined with blanks by the running configuration to form the scope parameter.
     */
    public List<String> scopes = new ArrayList<>();
    public OAuthFlow oAuthFlow = OAuthFlow.AUTHN_CODE;
    /**
     * When set, the user info endpoints are called with the access token and their claims merged
     */
    public boolean fetchUserInfo;
    public List<String> userInfoEndpoints = new ArrayList<>();
    /**
     * The scheme put before the access token in the Authorization header of user info requests
     */
    public String authScheme;
    public boolean usePkce;
    public boolean sendLoginHint;
    /**
     * Default name of the hint parameter, kept unless the JSON sets another.
     */
    public String loginHintParameterName = "login_hint";
    /**
     * Linked maps keep the entries in their configured order.
     */
    public Map<String, String> additionalAuthRequestParameters = new LinkedHashMap<>();
    public Map<String, String> authEndpointRequestHeaders = new LinkedHashMap<>();

    public OAuth2IdpConfigurationData() {
        // Sets the type id that makes Jackson choose this class again on reading.
        protocolType = ProtocolType.OAU2;
    }

    public OAuth2IdpConfigurationData(OAuth2IdpConfigurationData source) {
        super(source);
        this.clientId = source.clientId;
        this.clientSecret = source.clientSecret;
        this.authEndpoint = source.authEndpoint;
        this.tokenEndpoint = source.tokenEndpoint;
        this.scopes = new ArrayList<>(source.scopes);
        this.oAuthFlow = source.oAuthFlow;
        this.fetchUserInfo = source.fetchUserInfo;
        this.userInfoEndpoints = new ArrayList<>(source.userInfoEndpoints);
        this.authScheme = source.authScheme;
        this.usePkce = source.usePkce;
        this.sendLoginHint = source.sendLoginHint;
        this.loginHintParameterName = source.loginHintParameterName;
        // New maps with the same string entries.
        this.additionalAuthRequestParameters = new LinkedHashMap<>(source.additionalAuthRequestParameters);
        this.authEndpointRequestHeaders = new LinkedHashMap<>(source.authEndpointRequestHeaders);
    }
}
