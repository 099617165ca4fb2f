package de.priritor.atlasuser.api.user;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads and writes the users of the host product.
 */
public interface AtlasUserAdapter {

	/**
	 * Creates a user directory in the host.
	 *
	 * @return its id
	 */
	long createDirectory(@Nonnull String name);

	/**
	 * Creates the user or updates it; its groups become the given ones.
	 */
	void createOrUpdateUser(@Nonnull String userName, @Nullable String displayName, @Nullable String email, @Nonnull Set<String> groups);

	/**
	 * Renames the user, if the host knows it.
	 */
	void renameUser(@Nonnull String userName, @Nonnull String newUserName);

	/**
	 * @return the name of the host user with this name as the host keeps it, null if the host does not know it
	 */
	@Nullable
	String findUserName(@Nonnull String name);
}
