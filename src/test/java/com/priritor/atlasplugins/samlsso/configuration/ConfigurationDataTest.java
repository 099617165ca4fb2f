package com.priritor.atlasplugins.samlsso.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigurationDataTest {

    @Test
    void settingsKeys() {
        assertEquals("com.priritor.atlasplugins.samlsso:15:config", ConfigurationData.getPluginSettingsKey("config"));
        assertEquals("com.priritor.atlasplugins.samlsso:config", ConfigurationData.getPluginSettingsKey("config", false));
        assertEquals("com.priritor.atlasplugins.samlsso:config", ConfigurationData.getPluginSettingsKey("config", 0));
        assertEquals("com.priritor.atlasplugins.samlsso:2:config", ConfigurationData.getPluginSettingsKey("config", 2));
    }

    @Test
    void copyIsDeepAndKeepsIdpTypes() throws Exception {
        ConfigurationData source = new ObjectMapper().readValue("{\"clockSkew\": 5, \"nonSsoUserAgents\": [\"curl\"],"
                + "\"idpConfigurations\": [{\"protocolType\": \"SAML\", \"idpId\": \"s\"}, {\"protocolType\": \"OIDC\", \"clientId\": \"c\"}]}",
                ConfigurationData.class);
        source.idpConfigurations.add(new SamlIdpConfigurationData() {{ protocolType = null; }});

        ConfigurationData copy = new ConfigurationData(source);
        copy.nonSsoUserAgents.add("wget");
        copy.redirectCheckerBlockedStrings.clear();

        assertEquals(5, copy.clockSkew);
        assertEquals(List.of("curl"), source.nonSsoUserAgents);
        assertEquals(7, source.redirectCheckerBlockedStrings.size());
        assertEquals(2, copy.idpConfigurations.size());
        assertInstanceOf(SamlIdpConfigurationData.class, copy.idpConfigurations.get(0));
        assertNotSame(source.idpConfigurations.get(0), copy.idpConfigurations.get(0));
        assertEquals("s", copy.idpConfigurations.get(0).idpId);
        assertInstanceOf(OidcIdpConfigurationData.class, copy.idpConfigurations.get(1));
        assertEquals("c", copy.idpConfigurations.get(1).idpId);
        assertNull(copy.multiMetadataStatus);
    }
}
