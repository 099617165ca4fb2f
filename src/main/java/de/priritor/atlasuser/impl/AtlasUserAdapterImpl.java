/*
 * Implements the user adapter by passing each call straight to the host's CrowdService, which is
 * imported as a component and injected through the constructor. The adapter keeps no state other
 * than that service.
 */
package de.priritor.atlasuser.impl;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * The host's users through its CrowdService.
 */
@Named("atlasUserAdapter")
public class AtlasUserAdapterImpl implements AtlasUserAdapter {

	private final CrowdService crowdService;

	@Inject
	public AtlasUserAdapterImpl(@ComponentImport CrowdService crowdService) {
		this.crowdService = crowdService;
	}

	@Override
	public long createDirectory(@Nonnull String name) {
		return crowdService.addDirectory(name);
	}

	@Override
	public void createOrUpdateUser(@Nonnull String userName, @Nullable String displayName, @Nullable String email, @Nonnull Set<String> groups) {
		crowdService.updateUser(userName, displayName, email, groups);
	}

	@Override
	public void renameUser(@Nonnull String userName, @Nonnull String newUserName) {
		crowdService.renameUser(userName, newUserName);
	}

	@Override
	public String findUserName(@Nonnull String name) {
		User user = crowdService.getUser(name);
		// Gives null when the service returns no user. Otherwise the name is taken from the
		// returned user, not from the argument, so callers get the form of the name that the host
		// keeps.
		return user == null ? null : user.getName();
	}
}
