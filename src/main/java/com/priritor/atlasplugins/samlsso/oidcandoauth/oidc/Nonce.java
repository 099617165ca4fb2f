/*
 * Creates OIDC nonces by delegating to TokenGenerator.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import com.priritor.atlasplugins.samlsso.TokenGenerator;

public class Nonce {
    private Nonce() {
        // Utility Class
    }

    public static String create() {
        return TokenGenerator.create();
    }
}
