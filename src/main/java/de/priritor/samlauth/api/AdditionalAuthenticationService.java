package de.priritor.samlauth.api;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

/**
 * Lets a signed-in user authenticate again at the IdP, e.g. before WebSudo.
 */
public interface AdditionalAuthenticationService {

	AdditionalAuthenticationData requestAuthentication(@Nonnull HttpServletRequest servletRequest, @Nonnull String confirmationMessage);

	/**
	 * Null for an unknown id.
	 */
	AdditionalAuthenticationStatus getStatus(@Nonnull String id);

	/**
	 * confirm takes this token, not the status id itself.
	 */
	String createConfirmToken(@Nonnull String statusId);

	boolean confirm(@Nonnull String confirmToken);

	/**
	 * Whether the authentication of status happened in the request's session; clearAfter drops that mark.
	 */
	boolean isSameSession(AdditionalAuthenticationStatus status, HttpServletRequest req, boolean clearAfter);
}
