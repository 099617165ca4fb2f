package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import de.priritor.commons.data.StructuredData;

import lombok.Getter;

/**
 * Either the claims of a successful flow or the message why it failed.
 */
@Getter
public class OAuthFlowResult {
    private final String message;
    private final StructuredData claims;

    /**
     * Exactly one of message and claims is non-null. Callers test claims == null to detect
     * failure.
     */
    public OAuthFlowResult(String message) {
        this.message = message;
        this.claims = null;
    }

    public OAuthFlowResult(StructuredData claims) {
        this.message = null;
        this.claims = claims;
    }
}
