/*
 * Holds the plugin's whole stored configuration as public fields that JAXB and Jackson bind
 * directly. Defaults are set where each field is declared, so a fresh instance, or one read from
 * data that lacks some fields, still has usable values. The copy constructor builds an independent
 * instance: it creates new lists, rebuilds IdP entries and selection rules through their own copy
 * constructors, and creates new nested objects instead of sharing them. The static
 * getPluginSettingsKey overloads derive settings keys from CURRENT_VERSION, so the key changes
 * along with the model version. getVersion and migrateToNewerModelVersion report this class as the
 * newest model to the versioning interface.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.priritor.atlasplugins.samlsso.Defaults;
import com.priritor.atlasplugins.samlsso.configuration.legacyloader.VersionedConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.metadata.MultiMetadataStatus;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;

import de.priritor.reconfigure.api.Configuration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FIELD access makes JAXB read and write the fields themselves, including the ones without
 * annotations. ignoreUnknown lets Jackson skip JSON properties that this class does not declare
 * instead of failing.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings("CanBeFinal")
public class ConfigurationData implements VersionedConfigurationData, Configuration {

    //////////////////////////////////////////////////////////////////////////////////////////////
    ///// UPDATE LATEST @VERSION AFTER ANY CHANGES IN THIS CLASS AND ADD decorator INTERFACE ////
    //////////////////////////////////////////////////////////////////////////////////////////////
    @XmlTransient public static final int CURRENT_VERSION = 15;
    /**
     * Marked XmlTransient like CURRENT_VERSION, so neither static ends up in the XML.
     */
    @XmlTransient private static final Logger logger = LoggerFactory.getLogger(ConfigurationData.class);

    ///// ACTUAL CONFIGURATION STARTING HERE ////////////////////////////////////
    public int version = 0;
    /**
     * Takes its value from Defaults when the instance is created; the copy constructor then
     * overwrites it with the source's value.
     */
    public String defaultRedirectUrl = Defaults.DEFAULT_REDIRECT_URL;
    public boolean redirectToSso = false; //if set, redirect urls to the IdP
    public RunningConfiguration.OverrideLoggedOutUrlMethod overrideLoggedOutUrlMethod = RunningConfiguration.OverrideLoggedOutUrlMethod.REDIRECT_SSO_ONLY;
    public String logoutUrl;
    public boolean enableUserForLogin = false; //when a user logs in, if their account is disabled, enable it after the SAML authentication is verified

    public RunningConfiguration.IdpSelectionMethod idpSelectionMethod = RunningConfiguration.IdpSelectionMethod.FIRST;
    public boolean showSelectionPageWhenEmailCookie = true; //if true then always show the selection page by email, if false, skip to SSO directly if email cookie.

    ////// PAGE TEMPLATES ///////////////////////////////////////////////

    public String errorPageTemplate;
    public String loggedInPageTemplate;
    public String loggedOutPageTemplate;
    public String idpSelectionPageTemplate;
    public String idpByEmailPageTemplate;
    public String idpByEmailPageJavaScript;
    public String idpButtonsPageTemplate;
    public String serviceDeskErrorPageTemplate;

    ////// GROUP SETTINGS //////////////////////////////////////////////////////////////////

    @XmlElementWrapper(name = "groupsToAddUserTo")
    @XmlElement(name = "groupToAddUserTo")
    public List<String> groupsToAddUserTo = new ArrayList<String>();

    ////// NON-SSO CONFIGURATION ////////////////////////////////////////////////////
    @XmlElementWrapper(name = "nonSsoDestinations")
    @XmlElement(name = "nonSsoDestination")
    @Nonnull //always initialize
    public List<String> nonSsoDestinations = new ArrayList<String>();

    /**
     * Each list with a wrapper is written as an outer element holding one inner element per entry,
     * for example a nonSsoUserAgents element containing nonSsoUserAgent elements.
     */
    @XmlElementWrapper(name = "nonSsoUserAgents")
    @XmlElement(name = "nonSsoUserAgent")
    @Nonnull
    public List<String> nonSsoUserAgents = new ArrayList<String>();

    @XmlElementWrapper(name = "enforceSsoDestinations")
    @XmlElement(name = "enforceSsoDestination")
    @Nonnull
    public List<String> enforceSsoDestinations = new ArrayList<String>();

    /**
     * Defaults to true, so by default the query string is part of what is checked against
     * enforceSsoDestinations.
     */
    public boolean includeQueryStringForEnforceSsoDestinations = true;

    public static enum RedirectServiceDeskPortals { NONE, ALL, SELECTED, ALL_BUT_SELECTED; };
    public RedirectServiceDeskPortals redirectServiceDeskPortals = RedirectServiceDeskPortals.NONE;
    public List<String> serviceDeskPortalsToRedirect = new ArrayList<String>();

    ////// AUTHENTICATION AND METADATA ///////////////////////////////////////////////
    public boolean setRememberMeCookie = false;
    public boolean fetchFromRemoteDirectory = true; //fetch user details from remote directories
    public boolean triggerUpdateOnCrowdDirectories = true; //set to false to skip the update trigger on crowd directories
    public boolean enforceResponseValidityDates = true;
    public boolean enforceResponseIDUniqueness = true;
    public boolean validateSamlMessageXml = true; //XML structure of SAML message must fit the SAML XSD, this can be disabled using this setting

    public boolean includeSigningCertificateInMetadata = true; //if set, include the signing certificate in the metadata
    public boolean includeEncryptionCertificateInMetadata = false;
    public boolean includeLogoutUrlInMetadata = false;

    public boolean blockPasswordAuthentication = false; //block password authentication so users cannot log in with a password

    public boolean blockUrlsWithPathParameters = true; //block reading urls with path parameters (those are ';')

    //////////// METADATA SETTINGS
    public String entityId; //the unique entity ID for this plugin
    public String privateKeyPEM;
    public String certificatePEM;
    public int clockSkew = 60;
    public boolean skipBaseUrlCheck = false;

    public int trackerStorageHours = Defaults.TRACKER_STORAGE_HOURS;
    public int trackerCleanupIntervalInMinutes = Defaults.TRACKER_CLEANUP_INTERVAL_IN_MINUTES;
    public int responseIdStorageIntervalInHours = Defaults.RESPONSE_ID_STORAGE_HOURS;
    public int reloadMetadataIntervalInMinutes = Defaults.RELOAD_METADATA_INTERVAL_IN_MINUTES; //by default update once a day
    /**
     * Starts as a non-null instance; getMetadataInformation and setMetadataInformation expose this
     * field to the interfaces this class implements.
     */
    public MetadataInformationImpl metadataInformation = new MetadataInformationImpl();
    public boolean nossoEnabled = true;
    public long regexTimeout = 2000L;
    public String sessionCookieName; //when not empty, set this as the session cookie name for logged in users
    public boolean setSameSiteAttributeOnSessionCookie = true;

    ////// IDP CONFIGURATIONS //////////////////////////////////////////////////////////////////

    @XmlElementWrapper(name = "idpConfigurations")
    @XmlElement(name = "idpConfiguration")
    public List<CommonIdpConfigurationData> idpConfigurations = new ArrayList<CommonIdpConfigurationData>();

    @XmlElementWrapper(name = "requestHeadersForIdpSelection")
    @XmlElement(name = "requestHeaderForIdpSelection")
    public List<HeaderValueIdpId> requestHeadersForIdpSelection = new ArrayList<HeaderValueIdpId>();

    @XmlElementWrapper(name = "emailDomainsForIdpSelection")
    @XmlElement(name = "emailDomainForIdpSelection")
    public List<EmailDomainIdpId> emailDomainsForIdpSelection = new ArrayList<EmailDomainIdpId>();

    @XmlElementWrapper(name = "allowedNotificationEmailAddresses")
    @XmlElement(name = "allowedNotificationEmailAddress")
    public List<String> allowedNotificationEmailAddresses = new ArrayList<String>();

    public String commonMetadataUrl = null;
    public String commonMetadataCertificate = null;
    public boolean commonMetadataAutoReload = false;

    /**
     * The wrapper and item names are the same, so each skipped IdP sits in a
     * commonMetadataIdpsToSkip element nested inside another element of that name.
     */
    @XmlElementWrapper(name = "commonMetadataIdpsToSkip")
    @XmlElement(name = "commonMetadataIdpsToSkip")
    public List<String> commonMetadataIdpsToSkip = new ArrayList<String>();

    public String idpNameFromMetadataExpression = Defaults.IDP_NAME_FROM_METADATA_EXPRESSION;

    public long oidcJwksCacheSize = 5; //how many jwks key sets from IdP to cache
    public long oidcJwksCacheExpiresInMinutes = 10; //how long between reloading same jwks

    ////// SETTINGS FOR ANALYTICS CONSENT /////////////////////////////////
    public int analyticsConsentLevel = 0;

    /**
     * Starts as null, unlike the other object fields, and the copy constructor copies it only when
     * the source has one.
     */
    public MultiMetadataStatus multiMetadataStatus;
    public boolean acceptHolderOfKeyLikeBearer = false;

    /**
     * Copies the entries of the Defaults collection into a list owned by this instance, so adding
     * or removing blocked strings here leaves the shared defaults unchanged.
     */
    public List<String> redirectCheckerBlockedStrings = new ArrayList<String>(Defaults.DEFAULT_ILLEGAL_REDIRECT_STRINGS);


    /**
     * TrueFalseNone allows a third value besides true and false. By default wantAssertionsSigned
     * is TRUE while authnRequestsSigned is NONE.
     */
    public SAMLWrapperConfiguration.TrueFalseNone wantAssertionsSigned = SAMLWrapperConfiguration.TrueFalseNone.TRUE;
    public SAMLWrapperConfiguration.TrueFalseNone authnRequestsSigned = SAMLWrapperConfiguration.TrueFalseNone.NONE;

    public boolean hideLoginForm = false;
    public boolean addDebugMessagesToTracker = true; //when this is set some debugging information is stored for every tracker
    public boolean sendEmailAddressToLoginPage = false;


    /**
     * JAXB needs a no-argument constructor to create the instance before it fills the fields from
     * XML.
     */
    public ConfigurationData() {
    }

    /**
     * Any field added to the class must also be copied here, or copies silently fall back to that
     * field's declared default. A null list in the source throws NullPointerException, either from
     * new ArrayList or from addAll.
     */
    public ConfigurationData(ConfigurationData other) {


        this.version = other.version;
        this.defaultRedirectUrl = other.defaultRedirectUrl;
        this.redirectToSso = other.redirectToSso;
        this.overrideLoggedOutUrlMethod = other.overrideLoggedOutUrlMethod;
        this.logoutUrl = other.logoutUrl;
        this.enableUserForLogin = other.enableUserForLogin;
        this.idpSelectionMethod = other.idpSelectionMethod;
        this.showSelectionPageWhenEmailCookie = other.showSelectionPageWhenEmailCookie;

        this.entityId = other.entityId;
        this.errorPageTemplate = other.errorPageTemplate;

        this.loggedInPageTemplate = other.loggedInPageTemplate;
        this.loggedOutPageTemplate = other.loggedOutPageTemplate;
        this.idpSelectionPageTemplate = other.idpSelectionPageTemplate;
        this.idpByEmailPageTemplate = other.idpByEmailPageTemplate;
        this.idpByEmailPageJavaScript = other.idpByEmailPageJavaScript;

        this.serviceDeskErrorPageTemplate = other.serviceDeskErrorPageTemplate;
        this.idpButtonsPageTemplate = other.idpButtonsPageTemplate;

        this.redirectServiceDeskPortals = other.redirectServiceDeskPortals;
        // A new list, so later edits to either instance's portal list do not show up in the other.
        this.serviceDeskPortalsToRedirect = new ArrayList<String>(other.serviceDeskPortalsToRedirect);

        this.setRememberMeCookie = other.setRememberMeCookie;
        this.fetchFromRemoteDirectory = other.fetchFromRemoteDirectory;
        this.triggerUpdateOnCrowdDirectories = other.triggerUpdateOnCrowdDirectories;
        this.enforceResponseValidityDates = other.enforceResponseValidityDates;

        this.enforceResponseIDUniqueness = other.enforceResponseIDUniqueness;

        this.validateSamlMessageXml = other.validateSamlMessageXml;

        this.includeSigningCertificateInMetadata = other.includeSigningCertificateInMetadata;
        this.includeEncryptionCertificateInMetadata = other.includeEncryptionCertificateInMetadata;
        this.includeLogoutUrlInMetadata = other.includeLogoutUrlInMetadata;
        this.reloadMetadataIntervalInMinutes = other.reloadMetadataIntervalInMinutes;

        this.idpNameFromMetadataExpression = other.idpNameFromMetadataExpression;



        this.privateKeyPEM = other.privateKeyPEM;
        this.certificatePEM = other.certificatePEM;
        this.clockSkew = other.clockSkew;
        this.skipBaseUrlCheck = other.skipBaseUrlCheck;

        this.trackerStorageHours = other.trackerStorageHours;
        this.responseIdStorageIntervalInHours = other.responseIdStorageIntervalInHours;
        this.trackerCleanupIntervalInMinutes = other.trackerCleanupIntervalInMinutes;

        this.nossoEnabled = other.nossoEnabled;

        this.commonMetadataUrl = other.commonMetadataUrl;
        this.commonMetadataCertificate = other.commonMetadataCertificate;
        this.commonMetadataAutoReload = other.commonMetadataAutoReload;
        this.commonMetadataIdpsToSkip = new ArrayList<String>(other.commonMetadataIdpsToSkip);

        this.blockPasswordAuthentication = other.blockPasswordAuthentication;
        this.blockUrlsWithPathParameters = other.blockUrlsWithPathParameters;

        // Creating an empty list and then calling addAll gives the same independent copy as the
        // one-step constructor form used elsewhere.
        this.groupsToAddUserTo = new ArrayList<String>();
        this.groupsToAddUserTo.addAll(other.groupsToAddUserTo);

        this.nonSsoDestinations = new ArrayList<String>();
        this.nonSsoDestinations.addAll(other.nonSsoDestinations);
        this.nonSsoUserAgents = new ArrayList<String>();
        this.nonSsoUserAgents.addAll(other.nonSsoUserAgents);
        this.regexTimeout = other.regexTimeout;
        this.enforceSsoDestinations = new ArrayList<String>();
        this.enforceSsoDestinations.addAll(other.enforceSsoDestinations);
        this.includeQueryStringForEnforceSsoDestinations = other.includeQueryStringForEnforceSsoDestinations;
        this.allowedNotificationEmailAddresses = new ArrayList<String>();
        this.allowedNotificationEmailAddresses.addAll(other.allowedNotificationEmailAddresses);

        // Each entry is rebuilt by the copy constructor of the subclass that matches its
        // protocolType. For example, a source holding one SAML entry and one OAU2 entry yields a
        // new SamlIdpConfigurationData and a new OAuth2IdpConfigurationData, in the same order.
        this.idpConfigurations = new ArrayList<CommonIdpConfigurationData>();
        for (CommonIdpConfigurationData otherIdP : other.idpConfigurations) {
            // The cast depends on protocolType matching the runtime class; an OIDC-tagged entry
            // that is not an OidcIdpConfigurationData throws ClassCastException. An entry whose
            // protocolType is none of the three is not copied.
            if (otherIdP.protocolType == ProtocolType.SAML) {
                this.idpConfigurations.add(new SamlIdpConfigurationData((SamlIdpConfigurationData)otherIdP));
            }
            else if (otherIdP.protocolType == ProtocolType.OIDC) {
                this.idpConfigurations.add(new OidcIdpConfigurationData((OidcIdpConfigurationData)otherIdP));
            }
            else if (otherIdP.protocolType == ProtocolType.OAU2) {
                this.idpConfigurations.add(new OAuth2IdpConfigurationData((OAuth2IdpConfigurationData)otherIdP));
            }
        }


        // These two lists are not reassigned: copies are appended to the empty lists from the
        // field initializers, which have already run when this body starts.
        for (EmailDomainIdpId item : other.emailDomainsForIdpSelection)
            this.emailDomainsForIdpSelection.add(new EmailDomainIdpId(item));
        for (HeaderValueIdpId item : other.requestHeadersForIdpSelection)
            this.requestHeadersForIdpSelection.add(new HeaderValueIdpId(item));

        // A new MetadataInformationImpl built from the source's, so the two configurations never
        // hold the same instance.
        this.metadataInformation = new MetadataInformationImpl(other.metadataInformation);


        this.sessionCookieName = other.sessionCookieName;
        this.setSameSiteAttributeOnSessionCookie = other.setSameSiteAttributeOnSessionCookie;

        this.oidcJwksCacheExpiresInMinutes = other.oidcJwksCacheExpiresInMinutes;
        this.oidcJwksCacheSize = other.oidcJwksCacheSize;


        this.analyticsConsentLevel = other.analyticsConsentLevel;


        // Without this check a null status would be passed to the MultiMetadataStatus copy
        // constructor; when skipped, the field keeps its declared null.
        if (other.multiMetadataStatus != null)
            this.multiMetadataStatus = new MultiMetadataStatus(other.multiMetadataStatus);
        this.redirectCheckerBlockedStrings = new ArrayList<String>(other.redirectCheckerBlockedStrings);
        this.authnRequestsSigned = other.authnRequestsSigned;
        this.wantAssertionsSigned = other.wantAssertionsSigned;
        this.acceptHolderOfKeyLikeBearer = other.acceptHolderOfKeyLikeBearer;
        this.hideLoginForm = other.hideLoginForm;
        this.addDebugMessagesToTracker = other.addDebugMessagesToTracker;
        this.sendEmailAddressToLoginPage = other.sendEmailAddressToLoginPage;
    }



    /**
     * Uses CURRENT_VERSION, so raising it from 15 to 16 moves the key from the :15: form to the
     * :16: form, and values stored under the old key are no longer found through this overload.
     */
    public static String getPluginSettingsKey(final String parameter) {
        return getPluginSettingsKey(parameter, CURRENT_VERSION);
    }

    /**
     * false passes version 1, which selects the unversioned key form; true gives the same key as
     * the one-argument overload.
     */
    public static String getPluginSettingsKey(final String parameter, final boolean versioned) {
        if (versioned) {
            return getPluginSettingsKey(parameter, CURRENT_VERSION);
        } else {
            return getPluginSettingsKey(parameter, 1);
        }
    }

    /**
     * Versions 0 and 1 share the unversioned key format, so data stored before versioning keeps
     * its key. For example parameter "config" gives "com.priritor.atlasplugins.samlsso:config"
     * at version 1 and "com.priritor.atlasplugins.samlsso:15:config" at version 15.
     */
    public static String getPluginSettingsKey(final String parameter, final int version) {
        // The check is strictly greater than 1, so version 2 already gets the versioned form and
        // any version below 2, including negatives, falls to the unversioned form.
        if (version > 1) {
            return "com.priritor.atlasplugins.samlsso:" + version + ":" + parameter;
        } else {
            return "com.priritor.atlasplugins.samlsso:" + parameter;
        }
    }

    //returns the model version of this class
    @Override
    public int getVersion() {
        // Always returns the class constant and never reads the version field, so the result does
        // not depend on the value that was loaded or copied.
        return CURRENT_VERSION;
    }

    //this is the latest version, so there is no newer model to migrate to
    @Override
    public ConfigurationData migrateToNewerModelVersion() {
       logger.debug("This is the latest version, not migrating.");
       // Returns null because CURRENT_VERSION marks this class as the newest model, leaving no
       // newer class to build.
       return null;
    }

    ///// OTHER STANDARD DECORATOR LOGIC BELOW

    @Override
    public MetadataInformationImpl getMetadataInformation() {
        // Returns the field itself rather than a copy, so changes a caller makes to the returned
        // object change this configuration.
        return metadataInformation;
    }

    @Override
    public void setMetadataInformation(MetadataInformationImpl metadataInformation) {
        // Stores the given reference without copying or checking it, so a null argument makes the
        // getter return null.
        this.metadataInformation = metadataInformation;
    }
}
