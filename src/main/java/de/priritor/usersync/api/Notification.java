/*
 * Immutable administrator message tied to a connector and built only through static factories.
 * Each message carries an id, which is a random UUID unless the caller supplies one, so a
 * caller-supplied id can be used to refer to a known message again.
 */
package de.priritor.usersync.api;

import java.util.UUID;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A message for the administrators about a connector.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Notification {

	public enum Level {
		INFO, WARNING, ERROR
	}

	private final String message;
	private final Level level;
	private final String messageId;
	private final String connectorUid;

	@Nonnull
	public static Notification createForConnector(@Nonnull String message, @Nonnull Level level, @Nonnull String connectorUid) {
		// Without an id, the notification gets a fresh random UUID string, so two calls with the
		// same text still differ by messageId.
		return createForConnector(message, level, generateMessageId(), connectorUid);
	}

	@Nonnull
	public static Notification createForConnector(@Nonnull String message, @Nonnull Level level, @Nonnull String messageId, @Nonnull String connectorUid) {
		return new Notification(message, level, messageId, connectorUid);
	}

	@Nonnull
	public static String generateMessageId() {
		return UUID.randomUUID().toString();
	}
}
