package com.priritor.atlasplugins.samlsso;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import lombok.Getter;

public interface InternalAdditionalAuthenticationService extends AdditionalAuthenticationService {

  AdditionalAuthenticationEnabledResult getEnablementStatus(@Nonnull HttpServletRequest httpServletRequest);


  @JsonAutoDetect
  @Getter
  class AdditionalAuthenticationEnabledResult{
    /**
     * Is true if additional Authentication is enabled for this session
     */
    private final boolean enabled;
    /**
     * Is true if the password field should be hidden for additional authentication
     */
    private final boolean hidePasswordField;

    /**
     * hidePasswordField defaults to false.
     */
    public AdditionalAuthenticationEnabledResult(boolean enabled) {
      this(enabled, false);
    }

    public AdditionalAuthenticationEnabledResult(boolean enabled, boolean hidePasswordField) {
      this.enabled = enabled;
      this.hidePasswordField = hidePasswordField;
    }
  }
}
