/*
 * Supplies the Bamboo-specific parts of the shared SAML SSO service: the login page path for the
 * running Bamboo version, which logout requests go to the plugin's logout servlet, and how to tell
 * whether a request belongs to a logged-in user. All shared collaborators go to the base class.
 * The redirect-for-login and no-SSO login URLs are both built from the version-dependent default
 * login path. The logged-in check is handed to the injected AuthenticatorHook.
 */
package com.priritor.atlasplugins.samlsso.bamboo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.servlet.InvalidUrlException;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@BambooComponent("samlSsoService")
@ExportAsService({ SamlSsoService.class })
public class BambooSamlSsoService extends AbstractSamlSsoService {
	private static final Logger logger = LoggerFactory.getLogger(BambooSamlSsoService.class);
	// Held only by this subclass and not passed to the base constructor, because only the
	// logged-in check needs it.
	private final AuthenticatorHook authenticatorHook;
	
	@Inject
	public BambooSamlSsoService(SAMLWrapper samlWrapper, @Qualifier("pluginConfiguration") RunningConfiguration pluginConfiguration, @BambooImport ApplicationProperties applicationProperties, AuthenticatorHook authenticatorHook, ClusterNotificator clusterNotificator, @BambooImport TemplateRenderer templateRenderer, ResponseIDStore responseIdStore, AuthenticationTrackerRepository trackerRepository, IdpByRequestHeaderSelector idpByRequestHeaderSelector, CleanupJobScheduler cleanupJobScheduler) {
		super(samlWrapper, pluginConfiguration, applicationProperties, clusterNotificator, templateRenderer, responseIdStore, trackerRepository, idpByRequestHeaderSelector, cleanupJobScheduler);
		this.authenticatorHook = authenticatorHook;
	}

	@Override
	protected String getRelativeDefaultLoginPageUrl() {
		int majorVersion = Utils.readMajorVersionNumber(applicationProperties.getVersion());
		logger.trace("Bamboo major version: {}", majorVersion);
		// The major version read from the product version string picks the path: 5 gives
		// /userlogin!default.action, 9 gives /userlogin!doDefault.action, and 10 or higher gives
		// /userlogin.action.
		if(majorVersion <= 5) {
			return "/userlogin!default.action";
		}
		else if(majorVersion < 10) {
			return "/userlogin!doDefault.action";
		}
		else {
			return "/userlogin.action";
		}
	}

	@Override
	public String getRelativeNossoLoginPageUrl() {
		// Base URL, then the version-dependent path, then the nosso query parameter: with a base
		// of /bamboo on Bamboo 9 this yields /bamboo/userlogin!doDefault.action?nosso.
		return(getRelativeBaseUrl() + getRelativeDefaultLoginPageUrl() + "?nosso");
	}

	@Override
	public String getRelativeRedirectUrlForLogin(HttpServletRequest request) throws TimeoutExceededException, InvalidUrlException {
		// Passes the same version-dependent login path that getRelativeNossoLoginPageUrl uses into
		// the base-class overload.
		return(super.getRelativeRedirectUrlForLogin(request, getRelativeDefaultLoginPageUrl()));
	}

	@Override
	public String getRelativeRedirectUrlForLogout(HttpServletRequest request) {
		String servletPath = request.getServletPath();
		// Exact matches only, so a servlet path with any extra prefix or suffix is not diverted;
		// every other request yields null, meaning no logout redirect.
		if(servletPath.equals("/userLogout.action") || servletPath.equals("/logout.action")) {
			return(getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout");
		} else {
			return(null);
		}
	}

	@Override
	public boolean isLoggedInUser(HttpServletRequest httpServletRequest) {
		// Unlike the Bitbucket variant, this does not look at the request's remote user.
		return authenticatorHook.isLoggedInUser(httpServletRequest);
	}

	@Override
	public boolean isBamboo() {
		// Marks this implementation as the Bamboo variant for code that branches on product type.
		return(true);
	}
}
