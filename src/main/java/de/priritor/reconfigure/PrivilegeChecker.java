/*
 * Guards requests by finding the signed-in user through the host's UserManager and throwing an
 * exception that maps to 403 unless that user is a system administrator.
 */
package de.priritor.reconfigure;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component
public class PrivilegeChecker {

	private final UserManager userManager;

	@Inject
	public PrivilegeChecker(@ComponentImport UserManager userManager) {
		this.userManager = userManager;
	}

	/**
	 * Passes only when the request's user is signed in and a system administrator.
	 */
	public void checkSysAdmin(HttpServletRequest request) throws InsufficientUserPrivilegeException {
		String username = userManager.getRemoteUsername(request);
		// An anonymous request has no username, so the null check rejects it before isSystemAdmin
		// is called.
		if (username == null || !userManager.isSystemAdmin(username)) {
			throw new InsufficientUserPrivilegeException("System administrator privileges required");
		}
	}
}
