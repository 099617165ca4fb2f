package com.priritor.atlasplugins.samlsso;

import de.priritor.commons.util.ClasspathUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class Defaults {
  private Defaults() {
    // Utility class for Defaults should not be instantiatable
  }

  /**
   * Substrings that make a redirect target invalid, matched in lower case: ";", "..", "/\" and
   * URL-encoded, double-encoded and overlong forms of "." sequences.
   */
  public static final List<String> DEFAULT_ILLEGAL_REDIRECT_STRINGS = Collections.unmodifiableList(
    Arrays.asList(";",
      "%3b",
      "..",
      "/\\",
      "%2e%2e",
      "%c0ae%c0ae",
      "%252e%252e"));

  /**
   * Templates are read from the classpath once, when the class is first loaded.
   */
  public static final String DEFAULT_ERRORPAGETEMPLATE = ClasspathUtil.readFromClasspath("/defaults/defaultErrorPageTemplate.html");
  public static final String DEFAULT_LOGGEDOUTPAGETEMPLATE = ClasspathUtil.readFromClasspath("/defaults/defaultLoggedOutPageTemplate.html");
  public static final String DEFAULT_LOGGEDINPAGETEMPLATE = ClasspathUtil.readFromClasspath("/defaults/defaultLoggedInPageTemplate.html");
  public static final String DEFAULT_IDP_BUTTONS_PAGETEMPLATE = ClasspathUtil.readFromClasspath("/defaults/defaultIdpButtonsPageTemplate.html");

  public static final String DEFAULT_IDPSELECTIONPAGETEMPLATE = ClasspathUtil.readFromClasspath("/defaults/defaultIdpSelectionPageTemplate.html");
  public static final String DEFAULT_IDP_BY_EMAIL_PAGETEMPLATE = ClasspathUtil.readFromClasspath("/defaults/defaultIdpByEmailPageTemplate.html");
  public static final String DEFAULT_IDP_BY_EMAIL_JAVASCRIPT = ClasspathUtil.readFromClasspath("/defaults/defaultIdpByEmailPageJavaScript.js");

  public static final String DEFAULT_SERVICEDESK_ERRORPAGETEMPLATE = ClasspathUtil.readFromClasspath("/defaults/defaultServiceDeskErrorPageTemplate.html");

  public static final String SSO_LOGIN_URL = "/plugins/servlet/samlsso";
  public static final String SSO_LOGOUT_URL = "/plugins/servlet/samlsso/logout";
  public static final String SSO_LOGGED_IN_PAGE = "/plugins/servlet/samlsso/loggedin";
  public static final String SSO_LOGGED_OUT_PAGE = "/plugins/servlet/samlsso/loggedoutpage";

  public static final String SETTINGS_BASE = "com.priritor.atlasplugins.samlsso:";
  public static final String DEFAULT_REDIRECT_URL = "/";
  public static final String DEFAULT_RELAYSTATE_PARAMETER = "RelayState";
  public static final String LIST_SEPARATOR = ",";
  /**
   * Comma-separated lists, split with LIST_SEPARATOR.
   */
  public static final String NON_SSO_USER_AGENTS = "Jakarta Commons-HttpClient,ms-office,Microsoft Office";
  public static final String NON_SSO_DESTINATIONS = "/plugins/servlet/applinks,applicationlinks";
  public static final String SSO_TOKEN_PARAMETER = "ssoservlettoken";
  public static final String REMEMBER_ME_PARAMETER = "rememberme";
  public static final String TRACKER_PARAMETER = "tracker";

  /**
   * Session attribute: Indicates we have successfully logged in as SSO user
   */
  public static final String SESSION_ATTRIBUTE_SUCCESS = "SAMLSSO-SUCCESS";
  /**
   * Session attribute: Indicates we tried a SSO login that was not successful
   */
  public static final String SESSION_ATTRIBUTE_FAILURE = "SAMLSSO-FAILURE";
  /**
   * Special IdP ids: -1 means a login where SSO was skipped on purpose, 0 means no IdP matched.
   */
  public static final int NOSSO_IDPID = -1; // Indicates we tried a login but don't want to do SSO (because a user name
                                            // or HTTP agent matched a no-SSO setting)
  public static final int NO_MATCHED_IDP = 0; // Indicates we had no matched IDP or could not find one in request

  /**
   * Trackers are kept for 48 hours and removed by a cleanup that runs every 60 minutes.
   */
  public static final int TRACKER_STORAGE_HOURS = 48;
  public static final int TRACKER_CLEANUP_INTERVAL_IN_MINUTES = 60;
  public static final int RESPONSE_ID_STORAGE_HOURS = 48; // store saml token ID for 48 hours
  /**
   * 1440 minutes is a metadata reload once a day.
   */
  public static final int RELOAD_METADATA_INTERVAL_IN_MINUTES = 1440;

  /**
   * Groovy expression that reads the IdP display name from metadata with null-safe navigation,
   * falling back to "IdP <id>".
   */
  public static final String IDP_NAME_FROM_METADATA_EXPRESSION = "md.data\n" +
    "    ?.'md:EntityDescriptor'?._value\n" +
    "    ?.'md:IDPSSODescriptor'?._value\n" +
    "    ?.'md:Extensions'\n" +
    "    ?.'mdui:UIInfo'?._value\n" +
    "    ?.'mdui:DisplayName'?._value\n" +
    "    ?.getAt(0)\n" +
    "    ?: \"IdP $id\"";
}
