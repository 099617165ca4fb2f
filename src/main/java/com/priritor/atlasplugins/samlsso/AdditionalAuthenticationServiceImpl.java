/*
 * Lets callers request an extra SAML re-authentication for a user who already has a SAML session,
 * and then follow its outcome. requestAuthentication creates a tracker in the repository and
 * stores its id in the HTTP session. It returns one URL that starts SSO for that tracker and
 * another for polling its status, and getStatus wraps the stored tracker as a read-only view.
 * Whether the feature is enabled depends on the session's identity provider and that provider's
 * running configuration. A separate confirmation flow keeps tokens in memory, each pointing to a
 * tracker id; confirm uses a token up and marks the tracker confirmed.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.samlauth.api.AdditionalAuthenticationData;
import de.priritor.samlauth.api.AdditionalAuthenticationService;
import de.priritor.samlauth.api.AdditionalAuthenticationStatus;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(AdditionalAuthenticationService.class)
public class AdditionalAuthenticationServiceImpl implements InternalAdditionalAuthenticationService {

  private static final Logger logger = LoggerFactory.getLogger(AdditionalAuthenticationServiceImpl.class);

  private static final String LAST_STATUS_SESSION_ATTRIBUTE = "lastAddtitionalSamlAuthentication";
  private final AuthenticationTrackerRepository repository;
  private final SamlSsoService samlSsoService;
  /**
   * Maps each confirmation token to the tracker id it was created for; createConfirmToken adds
   * entries and confirm removes a token as soon as it finds one.
   */
  private final AgingMap<String, String> confirmationTokenMap = new AgingMap<>();

  @Inject
  public AdditionalAuthenticationServiceImpl(AuthenticationTrackerRepository repository, SamlSsoService samlSsoService) {
    this.repository = repository;
    this.samlSsoService = samlSsoService;

  }

  @Override
  public AdditionalAuthenticationData requestAuthentication(@Nonnull HttpServletRequest servletRequest,
      @Nonnull String confirmationMessage) {
    // When additional authentication is not enabled for this session, the result is disabled and
    // carries null for the id and both URLs.
    if (isEnabledAndSamlSession(servletRequest)) {
      AuthenticationTracker tracker = repository.create();
      tracker.setConfirmationMessage(confirmationMessage);
      // With tracker id "abc" this yields the SSO start URL followed by "?additional&tracker=abc";
      // "additional" is a bare flag with no value.
      String authenticationUrl = samlSsoService.getRelativeInitiateSSOUrl() + "?" + "additional"
          + "&" + Defaults.TRACKER_PARAMETER + "=" + tracker.getTrackerId();
      String statusUrl = samlSsoService.getRelativeBaseUrl() + "/rest/samlsso-admin/1.0/additionalauth/status/"
          + tracker.getTrackerId();
      // getSession(false) never creates a session; the enablement check above already needs one,
      // so this null branch only reports disabled as a fallback.
      HttpSession session = servletRequest.getSession(false);

      if (session == null) {
        logger.error("Session is null here, this should never happen.");
        return new AdditionalAuthenticationDataImpl(false, null, null, null);
      }

      // Remembers the newest tracker id in the session; each new request replaces the previous
      // value.
      session.setAttribute(LAST_STATUS_SESSION_ATTRIBUTE, tracker.getTrackerId());

      return new AdditionalAuthenticationDataImpl(true, tracker.getTrackerId(), authenticationUrl, statusUrl);
    }
    return new AdditionalAuthenticationDataImpl(false, null, null, null);
  }

  @Override
  public AdditionalAuthenticationStatus getStatus(@Nonnull String id) {
    AuthenticationTracker tracker = repository.get(id, false);
    // An unknown id gives null rather than a status object.
    if (tracker == null)
      return null;
    
    return new AdditionalAuthenticationStatusImpl(tracker);
  }

  @Nonnull
  @Override
  public AdditionalAuthenticationEnabledResult getEnablementStatus(@Nonnull HttpServletRequest httpServletRequest) {
    HttpSession session = httpServletRequest.getSession(false);
    if (session == null) {
      return new AdditionalAuthenticationEnabledResult(false, false);
    }
    // Any missing link in the chain (no session, no or empty entity id, no running config for it)
    // gives enabled=false and hidePasswordField=false.
    String idpEntityId = (String) session.getAttribute("identityProvider");
    if (idpEntityId == null || idpEntityId.isEmpty()) {
      return new AdditionalAuthenticationEnabledResult(false, false);
    }
    CommonRunningIdpConfiguration idpConfig = samlSsoService.getRunningConfiguration().getRunningIdpConfiguration(idpEntityId);
    if (idpConfig == null) {
      return new AdditionalAuthenticationEnabledResult(false, false);
    }
    return new AdditionalAuthenticationEnabledResult(idpConfig.isEnableAdditionalAuthentication(), idpConfig.isHidePasswordFieldForAdditionalAuthentication());
  }

  public boolean isEnabledAndSamlSession(@Nonnull HttpServletRequest httpServletRequest) {
    // Public helper that keeps only the enabled flag and drops the password-field setting.
    return getEnablementStatus(httpServletRequest).isEnabled();
  }

  @AllArgsConstructor
  @JsonAutoDetect
  public static class AdditionalAuthenticationDataImpl implements AdditionalAuthenticationData {

    private final boolean enabled;

    private final String statusId;

    private final String authenticationUrl;
    @Getter
    private final String statusUrl;

    @Override
    public boolean isEnabled() {
      return enabled;
    }

    @Override
    public String getStatusId() {
      return statusId;
    }

    @Override
    public String getAuthenticationUrl() {
      return authenticationUrl;
    }
  }

  @JsonAutoDetect
  public static class AdditionalAuthenticationStatusImpl implements AdditionalAuthenticationStatus {

    private final AuthenticationTracker tracker;

    public AdditionalAuthenticationStatusImpl(AuthenticationTracker tracker) {
      this.tracker = tracker;
    }

    @Override
    public String getId(){
      return tracker.getTrackerId();
    }

    @Override
    public boolean isSuccess(){
      // Only the REAUTHENTICATED status counts as success.
      return tracker.getStatus() == SAMLAuthenticationTracker.Status.REAUTHENTICATED;
    }

    public boolean isDone(){
      // Any status other than NEW or IN_PROGRESS counts as done, so a finished but failed attempt
      // is done while isSuccess stays false.
      return tracker.getStatus() != SAMLAuthenticationTracker.Status.NEW && tracker.getStatus() != SAMLAuthenticationTracker.Status.IN_PROGRESS;
    }

    @Override
    public String getStatusMessage(){
      return tracker.getStatusMessage();
    }

    public String getUserId(){
      return tracker.getUserId();
    }

    public long getLastModified(){

      return tracker.getLastModified();
    }

    @Override
    public boolean isConfirmed(){
      return tracker.isConfirmed();
    }
  }

  /**
   * The marker is a session attribute named "ADDITIONALAUTH_" plus the status id; with clearAfter
   * set, a found marker is removed, so a second call for the same id returns false.
   */
  public boolean isSameSession(AdditionalAuthenticationStatus status, HttpServletRequest req, boolean clearAfter) {
    HttpSession session = req.getSession(false);
    if(session != null) {
      boolean isPresent = session.getAttribute("ADDITIONALAUTH_" + status.getId()) != null;
      if(isPresent && clearAfter) {
        session.removeAttribute("ADDITIONALAUTH_" + status.getId());
      }
      return isPresent;
    }
    return false;
  }
  
  @Override
  public String createConfirmToken(@Nonnull String statusId) {
    // Each call makes a fresh token, so one status id can have several valid tokens at the same
    // time.
    String token = TokenGenerator.create();
    confirmationTokenMap.put(token, statusId);
    logger.debug("Created confirmationToken for status {}", statusId);
    return token;
  }

  @Override
  public boolean confirm(@Nonnull String confirmToken) {
    String statusId = confirmationTokenMap.get(confirmToken);
    if (logger.isDebugEnabled())
      logger.debug("Loaded status {} from confirmation token {} ", statusId, confirmToken.replaceAll("[\n\r\t]", "_"));
    if (statusId != null) {
      // The token is removed before the tracker lookup, so it is used up even when the tracker is
      // no longer found.
      confirmationTokenMap.remove(confirmToken);
      AuthenticationTracker tracker = repository.get(statusId, false);
      if (tracker != null) {
        tracker.setConfirmed(true);
        return true;
      } else {
        logger.warn("Could not find tracker {} to set confirmation", statusId);
        return false;
      }
    }
    if (logger.isWarnEnabled())
      logger.warn("No AuthenticationTracker found for confirmToken {}", confirmToken.replaceAll("[\n\r\t]", "_"));
    return false;
  }
}
