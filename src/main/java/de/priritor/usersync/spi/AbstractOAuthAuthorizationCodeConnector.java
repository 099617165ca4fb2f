/*
 * Runs the OAuth 2.0 authorization code flow for a connector and keeps the token response JSON in
 * the connector storage under the connector's unique id. requestAccessToken trades a code for
 * tokens, and getAccessToken later reads them and refreshes them when expired. Both go through
 * requestTokens, which adds the client credentials, posts the form, stamps an absolute expiry and
 * stores the JSON. After resetAuthorization removes the stored tokens, getAccessToken throws until
 * a new code is exchanged.
 */
package de.priritor.usersync.spi;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.component.ComponentLocator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.util.UserSyncUtils;

import java.io.IOException;

import javax.annotation.Nonnull;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A connector that an administrator authorizes through the OAuth 2.0 authorization code flow; the
 * tokens are kept in the connector storage.
 */
public abstract class AbstractOAuthAuthorizationCodeConnector<C extends OAuthConnectorConfiguration> extends AbstractConnector<C> implements OAuthConnector {

	/**
	 * where the authorization server sends the code, relative to the base url
	 */
	public static final String REDIRECT_PATH = "/plugins/servlet/de.priritor.usersync/oauth2/authorization";
	/**
	 * Storage key of the whole token response, including the computed expires_at.
	 */
	private static final String TOKENS = "OAUTH_TOKENS";
	/**
	 * the key of the older authorization method
	 */
	private static final String REFRESH_TOKEN = "REFRESH_TOKEN";

	protected AbstractOAuthAuthorizationCodeConnector(@Nonnull ConnectorService connectorService, @Nonnull AtlasUserAdapter atlasUserAdapter, @Nonnull C configuration,
		boolean fullInitialisation, long timestampConfigChanged) {
		super(connectorService, atlasUserAdapter, configuration, fullInitialisation, timestampConfigChanged, UserSyncUtils.HTTP_CLIENT);
	}

	@Nonnull
	protected abstract String getTokenEndpoint();

	/**
	 * Exchanges the code at the token endpoint and stores the tokens.
	 */
	public void requestAccessToken(@Nonnull String code) throws AccessTokenException {
		// In the code exchange, OAuth 2.0 requires the redirect_uri to match the one the code was
		// issued for, so it is rebuilt from the absolute base URL plus REDIRECT_PATH.
		String redirectUri = ComponentLocator.getComponent(ApplicationProperties.class).getBaseUrl(UrlMode.ABSOLUTE) + REDIRECT_PATH;
		requestTokens(new FormBody.Builder().add("grant_type", "authorization_code").add("code", code).add("redirect_uri", redirectUri));
	}

	/**
	 * @return the stored access token, refreshed first when it has expired
	 */
	@Nonnull
	protected String getAccessToken() throws AccessTokenException {
		JsonNode tokens = JSONUtil.asJsonNode(connectorService.getConnectorStorageManager().get(getUniqueId(), TOKENS)
			.orElseThrow(() -> new AccessTokenException("The connector has not been authorized")));
		// Compares epoch milliseconds; a missing expires_at reads as 0, so such tokens are always
		// treated as expired and refreshed.
		if (tokens.path("expires_at").asLong() < System.currentTimeMillis()) {
			tokens = requestTokens(new FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", tokens.path("refresh_token").asText()));
		}
		return tokens.path("access_token").asText();
	}

	@Nonnull
	private JsonNode requestTokens(@Nonnull FormBody.Builder form) throws AccessTokenException {
		form.add("client_id", configuration.getClientId()).add("client_secret", configuration.getClientSecret());
		Request request = new Request.Builder().url(getTokenEndpoint()).post(form.build()).build();
		try (Response response = httpClient.newCall(request).execute()) {
			// The body is read before the status check so the error message can quote it;
			// try-with-resources closes the response either way.
			String body = response.body().string();
			if (!response.isSuccessful()) {
				throw new AccessTokenException("The token endpoint answered " + response.code() + ": " + body);
			}
			ObjectNode tokens = (ObjectNode) JSONUtil.asJsonNode(body);
			// expires_in is in seconds: a response with expires_in 3600 at time t stores
			// expires_at t + 3600000. A missing expires_in gives 0, so the token counts as expired
			// at once.
			tokens.put("expires_at", System.currentTimeMillis() + tokens.path("expires_in").asLong() * 1000);
			// Stored before returning, so the next getAccessToken uses these tokens without
			// another request.
			connectorService.getConnectorStorageManager().put(getUniqueId(), TOKENS, tokens.toString());
			return tokens;
		} catch (IOException e) {
			// Network failures are wrapped so callers handle a single checked exception type.
			throw new AccessTokenException("The token endpoint could not be reached: " + e.getMessage());
		}
	}

	@Override
	public void resetAuthorization() {
		connectorService.getConnectorStorageManager().remove(getUniqueId(), TOKENS);
		// Removing both keys also clears what the older authorization method stored.
		connectorService.getConnectorStorageManager().remove(getUniqueId(), REFRESH_TOKEN);
	}
}
