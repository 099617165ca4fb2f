/*
 * Base data class of every IdP's stored settings, read and written as JSON by Jackson. The
 * existing protocolType property serves as the type id, so its value picks the SAML, OIDC or
 * OAuth2 subclass; being visible, it also fills the field itself. Unknown JSON properties are
 * ignored. The copy constructor copies every field and gives the copy its own transformation list.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;

import de.priritor.retransform.config.AttributeTransformationConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings every IdP has; the JSON's protocolType picks the concrete class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "protocolType", visible = true)
@JsonSubTypes({
        // The type names must equal the ProtocolType constant names, because the same value is
        // read both as type id and as the enum field.
        @JsonSubTypes.Type(value = SamlIdpConfigurationData.class, name = "SAML"),
        @JsonSubTypes.Type(value = OidcIdpConfigurationData.class, name = "OIDC"),
        @JsonSubTypes.Type(value = OAuth2IdpConfigurationData.class, name = "OAU2")})
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class CommonIdpConfigurationData {
    public enum UserUpdateMethod { SAML, CONNECTORANDSAML, CONNECTOR }

    // Set by the subclass constructors, so a new object already carries the right type id.
    public ProtocolType protocolType;
    // Key of the running IdP map in RunningConfiguration; when two IdPs share an id, the later one
    // replaces the earlier.
    public String idpId;
    public UserUpdateMethod userUpdateMethod;
    // The connector that a connector-based user update uses
    public String userUpdateConnectorId;
    // The attribute (claim) whose value names the host user
    public String userIdAttribute;
    // Both flags default to false when the JSON omits them.
    public boolean enableAdditionalAuthentication;
    public boolean hidePasswordFieldForAdditionalAuthentication;
    public List<AttributeTransformationConfig> attributeTransformations = new ArrayList<>();

    protected CommonIdpConfigurationData() {
    }

    protected CommonIdpConfigurationData(CommonIdpConfigurationData other) {
        this.protocolType = other.protocolType;
        this.idpId = other.idpId;
        this.userUpdateMethod = other.userUpdateMethod;
        this.userUpdateConnectorId = other.userUpdateConnectorId;
        this.userIdAttribute = other.userIdAttribute;
        this.enableAdditionalAuthentication = other.enableAdditionalAuthentication;
        this.hidePasswordFieldForAdditionalAuthentication = other.hidePasswordFieldForAdditionalAuthentication;
        // A new list with the same elements, so adding to or removing from the copy's list leaves
        // the source's list unchanged.
        this.attributeTransformations = new ArrayList<>(other.attributeTransformations);
    }
}
