/*
 * Drives the browser side of an OpenID Connect login and then processes the authorization code
 * that comes back. initiateLogin builds the authorization-endpoint URL and redirects to it. It
 * stores a fresh nonce and the client id on the AuthenticationTracker and sends the tracker id as
 * state. handleCodeFlow later exchanges the code, verifies the ID token against the nonce kept on
 * that same tracker, and gathers the claims. The two steps must therefore run in that order on one
 * tracker.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidcandoauth.OidcAndOAuthCommonHelpers;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.SamlStatus;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.StringUtil;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletResponse;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OidcSpecificHelpers {

    private static final Logger logger = LoggerFactory.getLogger(OidcSpecificHelpers.class);

    private static final String PATH_TO_OIDC_SERVLET = "/plugins/servlet/samlsso/oidc";
    /**
     * Joins the tracker id and the marker word in the state value, e.g. tracker id "abc" becomes
     * state "abc:REAUTHENTICATE".
     */
    public static final String REAUTH_SEPARATOR = ":";

    private OidcSpecificHelpers() {
        // Utility Class
    }
    
    /**
     * Plain login with no re-authentication and no login hint.
     */
    public static void initiateLogin(@Nonnull OidcRunningIdpConfiguration oidcConfig,
                                     @Nonnull HttpServletResponse resp,
                                     @Nonnull String baseUrl,
                                     @Nonnull AuthenticationTracker tracker) throws IOException {
        initiateLogin(oidcConfig, resp, baseUrl, tracker, false, null);
    }

    /**
     * Login with a hint but no forced re-authentication.
     */
    public static void initiateLogin(OidcRunningIdpConfiguration oidcConfig,
                                     HttpServletResponse resp,
                                     String baseUrl,
                                     AuthenticationTracker tracker,
                                     String loginHintValue) throws IOException {
        initiateLogin(oidcConfig, resp, baseUrl, tracker, false, loginHintValue);
    }

    /**
     * Here we send the request to the authorization_endpoint. We also add a nonce.
     * Redirect users to the appropriate endpoint with the query params
     * @param reauthenticate true if user should be re-authenticated
     * @param loginHintValue optional value for a "login_hint" parameter value. Might be null.
     */
    public static void initiateLogin(@Nonnull OidcRunningIdpConfiguration oidcConfig,
		              @Nonnull HttpServletResponse resp,
		              @Nonnull String baseUrl,
		              @Nonnull AuthenticationTracker tracker,
                              boolean reauthenticate,
                              @Nullable String loginHintValue) throws IOException {
    	
	// HttpUrl.parse yields null for anything that is not an http or https URL, so a bad endpoint
	// fails here before any header or redirect is sent.
	HttpUrl url = HttpUrl.parse(oidcConfig.getAuthEndpoint());
	if (url == null) {
	    throw new IllegalArgumentException("url is not an url");
	}
        // A new nonce is made for each request. It is saved on the tracker below so the ID token
        // check can require the same nonce claim.
        String nonce = Nonce.create();
	// The redirect_uri is built the same way handleCodeFlow builds it for the code exchange, so
	// the two values match for the same baseUrl.
	HttpUrl.Builder urlBuilder = url.newBuilder()
			.addQueryParameter("response_type", oidcConfig.getOauthFlow().getFlowName())
			.addQueryParameter("scope", oidcConfig.getScopesAsString())
			.addQueryParameter("client_id", oidcConfig.getClientId())
			.addQueryParameter("redirect_uri", getFullPathToOidcServlet(baseUrl))
			.addQueryParameter("response_mode", oidcConfig.getResponseMode())
                        .addQueryParameter("nonce", nonce)
		;
        // A missing hint is only reported. The login still goes ahead without the parameter.
        if (oidcConfig.shouldSendLoginHint()) {
            if (!StringUtil.isNullOrEmpty(loginHintValue)) {
                urlBuilder.addQueryParameter(oidcConfig.getLoginHintParameterName(), loginHintValue);
            } else {
                tracker.add(logger, Level.ERROR, "Should sent email as login_hint parameter, but login hint is null or empty");
            }
        }

	// Add additional AuthRequest parameters
	oidcConfig.getAdditionalAuthRequestParameters()
		  .forEach(kv -> urlBuilder.addQueryParameter(kv.getKey(), kv.getValue()));

	// PKCE parameters are added through the shared helper, which also receives the tracker for
	// this login.
	if (oidcConfig.usePkce()) {
	    OidcAndOAuthCommonHelpers.addPkceToRequest(urlBuilder, oidcConfig, tracker);
	}
	
        // max_age=0 together with prompt=login asks the IdP to make the user sign in again even
        // with an active session.
        if(reauthenticate) {
            urlBuilder.addQueryParameter("max_age", "0");
            urlBuilder.addQueryParameter("prompt", "login");
            // We add a word to the tracker id to signal a reauthentication request
            urlBuilder.addQueryParameter("state", (tracker.getTrackerId() + REAUTH_SEPARATOR + "REAUTHENTICATE"));
        } else {
            // The tracker id is sent as state
            urlBuilder.addQueryParameter("state", tracker.getTrackerId());
        }

	// The builder is turned into the final URL only after every parameter, including state, has
	// been added.
	url = urlBuilder.build();
	tracker.setNonce(nonce);
	tracker.setClientId(oidcConfig.getClientId());
        if (reauthenticate) {
            tracker.add(logger, Level.DEBUG, "Redirecting user to for reauthentication {}", url);
        } else {
            tracker.add(logger, Level.DEBUG, "Redirecting user to for authentication {}", url);            
        }
        
	// Marked in progress before the redirect, since the response goes out in the last step.
	tracker.setStatus(Status.IN_PROGRESS);
	
        // Add additional AuthEndpoint request headers
	oidcConfig.getAuthEndpointRequestHeaders().forEach(kv -> resp.addHeader(kv.getKey(), kv.getValue()));

	// The redirect comes last because the configured headers above must be set before the response
	// is committed.
	resp.sendRedirect(url.toString());
    }

    /**
     * @param baseUrl Which is the base url we are using for this request, it could
     *                differ from the saved base url
     * @return the address you want to go to
     */
    @Nonnull
    public static String getFullPathToOidcServlet(@Nonnull String baseUrl) {
	return baseUrl + PATH_TO_OIDC_SERVLET;
    }

    /**
     * Each failure returns an OAuthFlowResult holding a message rather than throwing. Only a fully
     * verified token, plus user info when that is configured, yields a result with claims.
     */
    @Nonnull
    public static OAuthFlowResult handleCodeFlow(@Nonnull OidcRunningIdpConfiguration config,
			               @Nonnull String code,
			               @Nonnull AuthenticationTracker tracker,
			               @Nonnull RunningConfiguration runningConfiguration,
			               @Nonnull String baseUrl) throws JsonProcessingException {

	StructuredData idAndAccessToken = OidcAndOAuthCommonHelpers.exchangeCodeWithIdp(config,
										 code,
										 tracker,
										 baseUrl,
										 getFullPathToOidcServlet(baseUrl));
	// An empty result means the exchange with the IdP produced no tokens.
	if (idAndAccessToken.isEmpty()) {
	    return new OAuthFlowResult("No id and access token present");
	}
	// The received-response status is set only once the token endpoint has returned data.
	tracker.setSamlStatus(SamlStatus.RECEIVED_RESPONSE);
	// The token is read from the exchange result by key and cast to String. Blank values count as
	// missing.
	String idToken = (String) idAndAccessToken.asStringMap().get("id_token");
	if (idToken == null || idToken.trim().isEmpty()) {
	    return new OAuthFlowResult("No id token present");
	}
	idToken = idToken.trim();
	tracker.add(logger, Level.DEBUG, "Extracted id token successfully");
	tracker.add(logger, Level.DEBUG, "Extracted access token successfully");
	if (logger.isDebugEnabled()) {
	    logger.debug("Got an id_token");
	}

	// Verification checks the signature, issuer, audience and the nonce saved by initiateLogin,
	// within the configured clock skew. A null result means the reason was already written to the
	// tracker.
	DecodedJWT decodedToken = IdTokenHelper.decodeAndVerifyIdToken(idToken, config, tracker, runningConfiguration);
	if (decodedToken == null) {
	    return new OAuthFlowResult("Could not decode and verify the ID token. Please refer to the logs.");
	}
	// The raw token is kept on the tracker only after it has passed verification.
	tracker.setIdToken(idToken);
	StructuredData claims = IdTokenHelper.extractClaimsFromIdToken(decodedToken);
	if (logger.isDebugEnabled()) {
	    logger.debug("Got the following id token claims: \n{}", Utils.asJson(claims));
	}
	tracker.add(logger, Level.DEBUG, "Got id token claims");

	// When user info is enabled, a missing access token fails the whole flow even though the ID
	// token was valid.
	if (config.isFetchUserInfo()) {
	    String accessToken = (String) idAndAccessToken.asStringMap().get("access_token");
	    if (accessToken == null || accessToken.trim().isEmpty()) {
		return new OAuthFlowResult("No access token present, but UserInfo endpoints should be used");
	    }
	    accessToken = accessToken.trim();
	    if (logger.isDebugEnabled()) {
		logger.debug("Got an access_token");
	    }

	    StructuredData additionalUserInfos = OidcAndOAuthCommonHelpers.getInformationFromUserInfoEndpoints(accessToken,
													        config,
													        tracker);
	    // Claims are merged only when the user-info endpoints returned something. Otherwise the ID
	    // token claims are used alone.
	    if (!additionalUserInfos.isEmpty()) {
		tracker.add(logger, Level.DEBUG, "Got the following from user endpoint token claims: \n{}", Utils.asJson(additionalUserInfos.asStringMap()));
		// Let's merge the additional infos into the original ones
		claims = additionalUserInfos.mergeInto(claims);
	    }
	}

	// Success path: the claims from the ID token, merged with any user-info data.
	return new OAuthFlowResult(claims);
    }

}
