/*
 * Makes tokens from 32 bytes of one shared SecureRandom, encoded as unpadded URL-safe Base64,
 * which gives 43 characters.
 */
package com.priritor.atlasplugins.samlsso;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Random, URL-safe tokens (256 bit).
 */
public class TokenGenerator {
  private static final SecureRandom random = new SecureRandom();

  private TokenGenerator() {
  }

  public static String create() {
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
}
