/*
 * Immutable lookup result that can only be created through its two factories. notFound leaves
 * every user field null, so callers should check found before reading them.
 */
package de.priritor.usersync.api;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * A user that a connector looked up by identifier, or none.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class FindUserResult {

	boolean found;
	String userName;
	String displayName;
	String email;
	Set<String> groups;

	@Nonnull
	public static FindUserResult notFound() {
		return new FindUserResult(false, null, null, null, null);
	}

	@Nonnull
	public static FindUserResult found(@Nonnull String userName, @Nullable String displayName, @Nullable String email, @Nonnull Set<String> groups) {
		// The groups set is stored as passed, without a copy.
		return new FindUserResult(true, userName, displayName, email, groups);
	}
}
