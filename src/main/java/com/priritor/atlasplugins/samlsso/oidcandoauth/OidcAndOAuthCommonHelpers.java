/*
 * Static helpers shared by the OIDC and OAuth2 sign-in. addPkceToRequest stores a fresh code
 * verifier on the tracker while the authorization URL is built. exchangeCodeWithIdp reads it back
 * when the code is redeemed, so both must run on the same tracker, in that order. Every HTTP
 * request goes through call, which turns a non-2xx answer or an I/O error into an empty
 * StructuredData plus an ERROR entry on the tracker instead of throwing. The validate methods only
 * report problems: one into a given ValidationResult, one into a new one.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth;

import com.priritor.atlasplugins.samlsso.TokenGenerator;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;

import java.io.IOException;

import javax.annotation.Nonnull;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the OIDC and the OAuth2 sign-in share: PKCE, the code exchange, the user info calls and the
 * validation of the OAuth2 settings.
 */
public class OidcAndOAuthCommonHelpers {

    private static final Logger logger = LoggerFactory.getLogger(OidcAndOAuthCommonHelpers.class);

    /**
     * A single client is shared by all calls, so its connection pool and threads are reused.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    private OidcAndOAuthCommonHelpers() {
        // Utility Class
    }

    /**
     * Adds an S256 code challenge; its verifier stays on the tracker for the code exchange.
     */
    public static void addPkceToRequest(@Nonnull HttpUrl.Builder urlBuilder,
                                        @Nonnull OAuth2RunningIdpConfiguration config,
                                        @Nonnull AuthenticationTracker tracker) {
        // Each authorization request gets a new random verifier from TokenGenerator.
        String codeVerifier = TokenGenerator.create();
        // base64url without padding, as RFC 7636 wants it
        String codeChallenge = ByteString.encodeUtf8(codeVerifier).sha256().base64Url().replace("=", "");
        // The challenge is the SHA-256 of the verifier's UTF-8 bytes, base64url-encoded. The
        // 32-byte digest gives 44 characters ending in one '=', which the replace above strips,
        // leaving 43.
        urlBuilder.addQueryParameter("code_challenge", codeChallenge)
                  .addQueryParameter("code_challenge_method", "S256");
        // The verifier is stored only after the URL is built. Calling this again on the same
        // tracker replaces the verifier, so a code from the earlier URL would then be exchanged
        // with a non-matching verifier.
        tracker.setCodeVerifier(codeVerifier);
    }

    /**
     * Exchanges the code at the token endpoint, authenticating with client id and secret.
     *
     * @return the token response, empty when the exchange failed (the reason is on the tracker)
     */
    @Nonnull
    public static StructuredData exchangeCodeWithIdp(@Nonnull OAuth2RunningIdpConfiguration config,
                                                     @Nonnull String code,
                                                     @Nonnull AuthenticationTracker tracker,
                                                     @Nonnull String baseUrl,
                                                     @Nonnull String redirectUri) {
        // The redirect_uri is sent as given. Token endpoints compare it with the one sent in the
        // authorization request.
        FormBody.Builder form = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("redirect_uri", redirectUri);
        // This relies on addPkceToRequest having already run for this tracker.
        if (config.usePkce()) {
            form.add("code_verifier", tracker.getCodeVerifier());
        }
        // The client credentials go as an HTTP Basic header built from id and secret. The URL is
        // not set yet; call sets it.
        Request.Builder request = new Request.Builder()
                .header("Authorization", Credentials.basic(config.getClientId(), config.getClientSecret()))
                .post(form.build());
        // A failure comes back as empty data with the reason on the tracker, never as an
        // exception.
        return call(request, config.getTokenEndpoint(), tracker);
    }

    /**
     * Calls every user info endpoint with the access token; later endpoints win on equal claims.
     */
    @Nonnull
    public static StructuredData getInformationFromUserInfoEndpoints(@Nonnull String accessToken,
                                                                     @Nonnull OAuth2RunningIdpConfiguration config,
                                                                     @Nonnull AuthenticationTracker tracker) {
        // The result starts empty, so with no endpoints configured no request is made and the
        // result is empty.
        StructuredData userInfo = StructuredData.create();
        for (String endpoint : config.getUserInfoEndpoints()) {
            // Example: with scheme "Bearer" and token "abc" the header is "Bearer abc".
            Request.Builder request = new Request.Builder().header("Authorization", config.getAuthScheme() + " " + accessToken);
            // A failing endpoint contributes an empty result and an error on the tracker, and the
            // loop goes on with the remaining endpoints.
            userInfo = call(request, endpoint, tracker).mergeInto(userInfo);
        }
        return userInfo;
    }

    /**
     * Sets the URL, runs the request synchronously and parses the body as JSON. Any answer outside
     * 2xx, an I/O error, or an IllegalArgumentException (for example an unparsable URL in
     * request.url) gives an empty StructuredData. Because the error is added at ERROR level, it
     * also becomes the tracker's status message.
     */
    @Nonnull
    private static StructuredData call(Request.Builder request, String url, AuthenticationTracker tracker) {
        // try-with-resources closes the response on every path. Exceptions from building the
        // request are caught below too.
        try (Response response = httpClient.newCall(request.url(url).build()).execute()) {
            // The body is read before the status check so that the IdP's error text can be logged.
            String body = response.body().string();
            if (!response.isSuccessful()) {
                tracker.add(logger, Level.ERROR, "{} answered {}: {}", url, response.code(), body);
                return StructuredData.create();
            }
            return StructuredData.parseJson(body);
        } catch (IOException | IllegalArgumentException e) {
            tracker.add(logger, Level.ERROR, "Could not call {}: {}", url, e.getMessage());
            return StructuredData.create();
        }
    }

    /**
     * Checks client id and secret and the auth and token endpoints.
     */
    public static void validateOAuth2Basics(@Nonnull OAuth2IdpConfigurationData data,
                                            @Nonnull ConfigurationData configurationData,
                                            @Nonnull ValidationResult vr) {
        // Each bad field adds its own error keyed by field name, and nothing stops early, so all
        // problems are reported together.
        if (StringUtil.isNullOrEmpty(data.clientId)) {
            vr.add("clientId", "Client ID cannot be empty");
        }
        if (StringUtil.isNullOrEmpty(data.clientSecret)) {
            vr.add("clientSecret", "Client secret cannot be empty");
        }
        if (data.authEndpoint == null || HttpUrl.parse(data.authEndpoint) == null) {
            vr.add("authEndpoint", "You must provide a valid http(s) url of the authorization endpoint");
        }
        if (data.tokenEndpoint == null || HttpUrl.parse(data.tokenEndpoint) == null) {
            vr.add("tokenEndpoint", "You must provide a valid http(s) url of the token endpoint");
        }
    }

    /**
     * One error for every user info endpoint that is no http(s) url.
     */
    @Nonnull
    public static ValidationResult validateUserInfoEndpoints(@Nonnull OAuth2IdpConfigurationData data) {
        // The result is new and its errors have no field key. An empty list gives no errors, and a
        // null entry is reported as "Not a valid http(s) url: null".
        ValidationResult vr = ValidationResult.create();
        data.userInfoEndpoints.stream()
                .filter(endpoint -> endpoint == null || HttpUrl.parse(endpoint) == null)
                .forEach(endpoint -> vr.addError("Not a valid http(s) url: " + endpoint));
        return vr;
    }
}
