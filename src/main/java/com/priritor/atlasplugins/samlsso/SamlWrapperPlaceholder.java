package com.priritor.atlasplugins.samlsso;

import com.priritor.samlwrapper.api.SAMLWrapper;

import org.springframework.stereotype.Component;

/**
 * The SAML engine is not part of this build; the services only need one to be there.
 */
@Component
public class SamlWrapperPlaceholder implements SAMLWrapper {
}
