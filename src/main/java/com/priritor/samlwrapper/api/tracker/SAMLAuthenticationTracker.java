package com.priritor.samlwrapper.api.tracker;

import org.slf4j.Logger;

/**
 * Follows one authentication from its start to its end; its entries are logged as they are added.
 */
public interface SAMLAuthenticationTracker {

    enum Level { DEBUG, INFO, WARNING, ERROR }

    enum Status { NEW, IN_PROGRESS, AUTHENTICATED, REAUTHENTICATED, FAILED }

    enum SamlStatus { RECEIVED_RESPONSE }

    /**
     * Logs the message (slf4j format) to the logger at the level and keeps it on the tracker.
     */
    void add(Logger logger, Level level, String format, Object... args);

    /**
     * The key under which the repository stores and finds the tracker.
     */
    String getTrackerId();

    Status getStatus();

    void setStatus(Status status);

    String getStatusMessage();

    void setSamlStatus(SamlStatus samlStatus);

    String getNonce();

    void setNonce(String nonce);

    void setClientId(String clientId);

    void setIdToken(String idToken);

    String getUserId();

    /**
     * Epoch milliseconds; the repository's cleanup compares it with System.currentTimeMillis minus
     * the maximum age.
     */
    long getLastModified();

    boolean isConfirmed();

    void setConfirmed(boolean confirmed);

    void setConfirmationMessage(String confirmationMessage);
}
