/*
 * Supplies the Bitbucket-specific hooks of the shared SAML SSO service: /login as the default
 * login path, a no-SSO variant of it, detection of logout requests, and a logged-in check based on
 * the container's remote user. Unlike the Bamboo variant, it holds no authenticator hook and
 * receives a Bitbucket cluster notificator. It also overrides the login-page match to compare by
 * suffix.
 */
package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

@BitbucketComponent("samlSsoService")
@ExportAsService({ SamlSsoService.class })
public class BitbucketSamlSsoService extends AbstractSamlSsoService {
	@Inject
	public BitbucketSamlSsoService(SAMLWrapper samlWrapper, RunningConfiguration pluginConfiguration, @BitbucketImport ApplicationProperties applicationProperties, BitbucketClusterNotificator clusterNotificator, @BitbucketImport TemplateRenderer templateRenderer, ResponseIDStore responseIdStore, AuthenticationTrackerRepository authenticationTrackerRepository, IdpByRequestHeaderSelector idpByRequestHeaderSelector, CleanupJobScheduler cleanupJobScheduler) {
		super(samlWrapper, pluginConfiguration, applicationProperties, clusterNotificator, templateRenderer, responseIdStore, authenticationTrackerRepository, idpByRequestHeaderSelector, cleanupJobScheduler);
	}

	@Override
	public String getRelativeRedirectUrlForLogout(HttpServletRequest request) {
		String servletPath = request.getServletPath();
		// Uses contains rather than equals, so any servlet path that includes
		// /j_atl_security_logout goes to the plugin's logout servlet; all other paths give null.
		if (servletPath.contains("/j_atl_security_logout")) {
			return (getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout");
		} else {
			return (null);
		}
	}

	@Override
	protected String getRelativeDefaultLoginPageUrl() {
		return("/login");
	}

	@Override
	public String getRelativeNossoLoginPageUrl() {
		// With a base URL of /bitbucket this yields /bitbucket/login?nosso.
		return(getRelativeBaseUrl() + getRelativeDefaultLoginPageUrl() + "?nosso");
	}

	@Override
	public boolean isLoggedInUser(HttpServletRequest httpServletRequest) {
		// A request counts as logged in exactly when the servlet container reports a remote user
		// name.
		return httpServletRequest.getRemoteUser() != null;
	}

	@Override
	protected boolean matchesDefaultLoginPageUrl(@Nonnull String path) {
		// Only the ending is compared, so both /login and /context/login match, whatever comes
		// before them.
		return(path.endsWith(getRelativeDefaultLoginPageUrl()));
	}

	@Override
	public boolean isBitbucket() {
		return(true);
	}
}
