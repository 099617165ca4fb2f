package de.priritor.usersync.api;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes one user read by a connector into the host (created or updated, groups set) and records
 * the user result; answers false when writing failed.
 */
@FunctionalInterface
public interface SyncFunction {

	/**
	 * false reports a failed write instead of an exception; the caller decides how to go on.
	 */
	boolean sync(@Nonnull String userName, @Nullable String displayName, @Nullable String email, @Nonnull Set<String> groups);
}
