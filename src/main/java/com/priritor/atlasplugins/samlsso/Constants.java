package com.priritor.atlasplugins.samlsso;

/**
 * Holds shared constant names only.
 */
public class Constants {
  private Constants() {
    // Utility class for constants should not be instantiatable
  }

  /**
   * Name of the custom login logger
   */
  public static final String CUSTOM_LOGIN_LOGGER = "com.priritor.atlasplugins.samlsso.userauth.CustomLoginLogger";
}
