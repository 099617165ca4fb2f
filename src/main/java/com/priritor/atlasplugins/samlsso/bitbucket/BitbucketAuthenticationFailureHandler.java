/*
 * Reacts to a failed Bitbucket login by storing the failure context in the HTTP session and
 * redirecting to the add-on's error servlet under the relative base URL.
 */
package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.bitbucket.auth.HttpAuthenticationFailureContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationFailureHandler;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Keeps a failed Bitbucket login in the session and sends the user to
 * {@link BitbucketAuthenticationErrorServlet}, which shows it.
 */
public class BitbucketAuthenticationFailureHandler implements HttpAuthenticationFailureHandler {
	private final BitbucketSamlSsoService samlSsoService;

	@Inject
	public BitbucketAuthenticationFailureHandler(BitbucketSamlSsoService samlSsoService) {
		this.samlSsoService = samlSsoService;
	}

	@Override
	public boolean onAuthenticationFailure(@Nonnull HttpAuthenticationFailureContext context) throws IOException {
		// getSession(true) creates a session when none exists, so the context is kept even for a
		// first request.
		context.getRequest().getSession(true).setAttribute("failureContext", context);
		context.getResponse().sendRedirect(samlSsoService.getRelativeBaseUrl() + "/plugins/servlet/samlsso/bitbucketautherror");
		// True reports to Bitbucket that the failure has been handled, since the response is
		// already a redirect.
		return true;
	}
}
