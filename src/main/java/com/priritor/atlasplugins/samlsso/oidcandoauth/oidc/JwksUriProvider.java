package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;
import com.auth0.jwk.UrlJwkProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the keys from the IdP's JWKS url as it is configured (not from a domain's well-known path).
 */
public class JwksUriProvider implements JwkProvider {
    private final String jwksUri;

    /**
     * The url is not checked here. A malformed one only shows up as a JwkException on the first
     * get.
     */
    public JwksUriProvider(String jwksUri) {
        this.jwksUri = jwksUri;
    }

    @Override
    public Jwk get(String keyId) throws JwkException {
        try {
            // A new provider on every call, so every key lookup reads the url again.
            return new UrlJwkProvider(new URL(jwksUri)).get(keyId);
        } catch (MalformedURLException e) {
            throw new JwkException("Invalid JWKS url " + jwksUri, e);
        }
    }
}
