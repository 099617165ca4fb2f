package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A SAML IdP as the configuration model keeps it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlIdpConfigurationData extends CommonIdpConfigurationData {

    public SamlIdpConfigurationData() {
        // Set here so that a newly created object also carries its type when it is written to
        // JSON.
        protocolType = ProtocolType.SAML;
    }

    public SamlIdpConfigurationData(SamlIdpConfigurationData other) {
        // The protocolType comes from other through the super constructor.
        super(other);
    }
}
