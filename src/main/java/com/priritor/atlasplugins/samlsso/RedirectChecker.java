package com.priritor.atlasplugins.samlsso;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.commons.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedirectChecker {

  private static final String ILLEGAL_URL_END = ".js";

  private static final Logger logger = LoggerFactory.getLogger(RedirectChecker.class);

  private RedirectChecker() {
  }

  /**
   * Get the destination url to redirect to after SSO login or logging out from a baseUrl and a relative redir
   * destination<br>
   * This method eliminates the possibility to redirect to an external URL, except when that URL belongs to our base
   * url.
   */
  @Nonnull
  public static String getRedirectURL(
      @Nonnull List<String> illegalStrings,
      boolean isSkipBaseUrlCheck,
      @Nonnull String baseUrlForRequest,
      @Nonnull String relativeBaseUrl,
      @Nullable String rawRedirectUrl,
      @Nonnull String defaultRelativeRedirectUrl,
      @Nonnull AuthenticationTracker tracker) {

    String redirectUrl = rawRedirectUrl;

    // When we have no RelayState (or a blank one), send the user to the default redirect URL
    if (redirectUrl == null || redirectUrl.trim().isEmpty()) {
      logger.debug("RelayState is null or empty, setting it to {}", defaultRelativeRedirectUrl);
      return defaultRelativeRedirectUrl;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("RelayState is {}", StringUtil.sanitize(redirectUrl));
    }

    // Empty entries are dropped, since contains("") would match every URL and reject all
    // redirects.
    illegalStrings = illegalStrings
        .stream()
        .filter(illegalString -> !StringUtil.isNullOrEmpty(illegalString))
        .collect(Collectors.toList());

    // sometimes whitespaces and tabs are inserted into the relaystate by accident
    // remove all control characters, whitespaces and invisible format characters
    redirectUrl = redirectUrl.replaceAll("[\\p{C}\\p{Z}\\p{Cf}]", "");
    // The URL might be app-local like "/browse/TST-1" or "/jira/samlsso"
    // IMPORTANT: we have to allow '//' here
    if (redirectUrl.startsWith("/") && !redirectUrl.startsWith("//")) {
      redirectUrl = relativeBaseUrl + redirectUrl;
    }
    // With the check skipped, the URL is returned with no illegal-string or host validation at
    // all.
    if (isSkipBaseUrlCheck) {
      return redirectUrl;
    }

    if (containsIllegalCharsOrUrlEndingInRedirectTarget(illegalStrings, redirectUrl, tracker))
      return defaultRelativeRedirectUrl;

    // Parse the base URL and resolve the redirectUrl against it
    HttpUrl baseUrl = HttpUrl.parse(baseUrlForRequest);
    if (baseUrl == null) {
      tracker.add(
          logger,
          SAMLAuthenticationTracker.Level.WARNING,
          "Error checking redirect URL (baseUrl \"{}\" could not be resolved), redirecting to default redirect URL {}",
          baseUrlForRequest + redirectUrl,
          defaultRelativeRedirectUrl);
      return defaultRelativeRedirectUrl;
    }

    // Resolving against the base URL turns relative and protocol-relative targets into absolute
    // URLs, so the host check below applies to them too.
    HttpUrl resolvedDestination = baseUrl.resolve(redirectUrl);
    if (logger.isDebugEnabled() && resolvedDestination != null) {
      logger.debug("Resolved destination is {}", StringUtil.sanitize(resolvedDestination.toString()));
    }

    if (resolvedDestination == null) {
      // Very weird, but let's take care of that!
      tracker.add(
          logger,
          SAMLAuthenticationTracker.Level.WARNING,
          "Could not resolve url to redirect to for {}{}",
          baseUrl,
          redirectUrl);
      return defaultRelativeRedirectUrl;
    }

    // Compare the domains (don't allow redir to a different host)
    if (!baseUrl.host().equals(resolvedDestination.host())) {
      tracker.add(
          logger,
          SAMLAuthenticationTracker.Level.WARNING,
          "Destination to redirect to does not belong to base url. Destination is {}",
          resolvedDestination);
      return defaultRelativeRedirectUrl;
    }

    // Check again whether the full url (containing a path like "http://localhost/some/path/bla")
    // did not abuse the relative path, like "http://localhost/some/path/%c0ae"
    if (containsIllegalCharsOrUrlEndingInRedirectTarget(illegalStrings, resolvedDestination.encodedPath(), tracker))
      return defaultRelativeRedirectUrl;

    // user info is illegal
    if (!resolvedDestination.username().isEmpty() || !resolvedDestination.password().isEmpty()) {
      if (logger.isWarnEnabled()) {
        tracker.add(
          logger,
          SAMLAuthenticationTracker.Level.WARNING,
          "Redirect URL {} contains userinfo and is considered as invalid!",
            StringUtil.sanitize(redirectUrl));
      }

      return defaultRelativeRedirectUrl;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Redirect URL {} is valid", StringUtil.sanitize(redirectUrl));
    }

    return redirectUrl;
  }

  @Nonnull
  public static String adjustOsDestinationIfNecessary(@Nonnull String osDestination) {
    // Just checking "not starting with /" here is a security concern - someone may try to redirect to
    // //evil.example/this-does-not-start-with-slash-and-looks-app-local
    if (!osDestination.startsWith("/") &&
        !osDestination.startsWith("http://") &&
        !osDestination.startsWith("https://")) {
      osDestination = "/" + osDestination;
    }
    return osDestination;
  }

  private static boolean containsIllegalCharsOrUrlEndingInRedirectTarget(@Nonnull List<String> illegalStrings,
                                                                         @Nonnull String toTest, @Nonnull AuthenticationTracker tracker) {
    // Lower-casing lets the lower-case encoded entries match upper-case forms such as "%2E%2E".
    toTest = toTest.toLowerCase(Locale.US);

    // Besides the listed strings, ".js" targets under "/s/" and encoded "//" prefixes are
    // rejected.
    if (   illegalStrings.stream().anyMatch(toTest::contains)
        || (toTest.startsWith("/s/") && toTest.endsWith(ILLEGAL_URL_END))
        || toTest.startsWith("%2f%2f") /* "//" */) {

      tracker.add(
          logger,
          SAMLAuthenticationTracker.Level.ERROR,
        "The resolved url contains an illegal string: {}",
        toTest);
      return true;
    }


    try {
      // Encoding once more catches entries that only appear in the encoded form, e.g. "%252e%252e"
      // from an input containing "%2e%2e".
      String encoded = URLEncoder.encode(toTest, "UTF-8");
      if (illegalStrings.stream().anyMatch(encoded::contains)) {
        tracker.add(
          logger,
          SAMLAuthenticationTracker.Level.ERROR,
          "The resolved url contains an illegal string when encoded: {}", toTest);
        return true;
      }
    } catch (UnsupportedEncodingException e) {
      // UTF-8 must be supported by a JVM, this exception will never be thrown
    }
    return false;
  }
}
