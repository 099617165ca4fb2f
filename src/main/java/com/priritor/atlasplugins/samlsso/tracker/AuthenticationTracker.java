/*
 * Holds the state of one sign-in or re-authentication while it runs: its status, the user, the IdP
 * client id, the nonce, ID token and PKCE verifier shared between the start and the IdP's answer,
 * and the relay state. Lombok generates a getter for each field and a setter for each field except
 * the final trackerId. add logs through the caller's logger and keeps the latest ERROR message as
 * statusMessage.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

/**
 * One authentication, kept in memory by AuthenticationTrackerRepository.
 */
@Getter
@Setter
public class AuthenticationTracker implements SAMLAuthenticationTracker {
    private final String trackerId;
    /**
     * Starts as NEW; OidcServlet accepts an IdP answer only while the status is IN_PROGRESS.
     */
    private Status status = Status.NEW;
    private SamlStatus samlStatus;
    private String statusMessage;
    private String confirmationMessage;
    private boolean confirmed;
    private String userId;
    private String nonce;
    private String clientId;
    private String idToken;
    private String codeVerifier;
    private String relayState;
    /**
     * Set at creation and refreshed by add. The generated setters do not touch it.
     */
    private long lastModified = System.currentTimeMillis();

    public AuthenticationTracker(String trackerId) {
        this.trackerId = trackerId;
    }

    @Override
    public void add(Logger logger, Level level, String format, Object... args) {
        // Any level other than the three named ones is logged at debug.
        switch (level) {
            case ERROR:
                logger.error(format, args);
                break;
            case WARNING:
                logger.warn(format, args);
                break;
            case INFO:
                logger.info(format, args);
                break;
            default:
                logger.debug(format, args);
        }
        // Fills the {} placeholders the way SLF4J does. Example: "{} answered {}" with ("u", 500)
        // gives "u answered 500".
        String message = MessageFormatter.arrayFormat(format, args).getMessage();
        // The last error is what the user is shown
        if (level == Level.ERROR) {
            statusMessage = message;
        }
        // Every add counts as a change, whatever its level.
        lastModified = System.currentTimeMillis();
    }
}
