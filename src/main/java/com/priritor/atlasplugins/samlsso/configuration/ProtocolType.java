/*
 * Sign-in protocols an IdP can use; the names appear as protocolType values in the stored JSON.
 */
package com.priritor.atlasplugins.samlsso.configuration;

public enum ProtocolType {
    SAML, OIDC, OAU2
}
