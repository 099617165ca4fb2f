package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

/**
 * The OAuth2 flows; the flow name is sent as response_type.
 */
public enum OAuthFlow {
    /**
     * Sent as response_type=code.
     */
    AUTHN_CODE("code");

    private final String flowName;

    OAuthFlow(String flowName) {
        this.flowName = flowName;
    }

    public String getFlowName() {
        return flowName;
    }
}
