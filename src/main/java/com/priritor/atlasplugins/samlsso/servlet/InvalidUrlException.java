package com.priritor.atlasplugins.samlsso.servlet;

/**
 * A requested URL the plug-in refuses, e.g. one with path parameters.
 */
public class InvalidUrlException extends Exception {
    /**
     * LoginLogoutFilter turns this into a 400 with this message.
     */
    public InvalidUrlException(String message) {
        super(message);
    }
}
