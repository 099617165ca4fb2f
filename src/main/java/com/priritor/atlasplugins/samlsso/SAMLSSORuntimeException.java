/*
 * Unchecked exception that carries a message and its cause.
 */
package com.priritor.atlasplugins.samlsso;

public class SAMLSSORuntimeException extends RuntimeException {
  public SAMLSSORuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
