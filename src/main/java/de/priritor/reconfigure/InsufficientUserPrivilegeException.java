package de.priritor.reconfigure;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * The current user may not do this; a REST resource that lets it pass answers 403.
 */
public class InsufficientUserPrivilegeException extends WebApplicationException {

	public InsufficientUserPrivilegeException(String message) {
		// FORBIDDEN gives 403 also for a request without a signed-in user, as checkSysAdmin raises
		// it then too.
		super(message, Response.Status.FORBIDDEN);
	}
}
