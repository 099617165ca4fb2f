package com.priritor.samlwrapper.api;

/**
 * The SAML protocol engine the SSO services are built on.
 */
public interface SAMLWrapper {
}
