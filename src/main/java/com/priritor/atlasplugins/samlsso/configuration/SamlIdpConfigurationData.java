package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A SAML IdP; it lives in the configuration model only, the SAML engine is not part of this build.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlIdpConfigurationData extends CommonIdpConfigurationData {

    public SamlIdpConfigurationData() {
        protocolType = ProtocolType.SAML;
    }

    public SamlIdpConfigurationData(SamlIdpConfigurationData other) {
        super(other);
    }
}
