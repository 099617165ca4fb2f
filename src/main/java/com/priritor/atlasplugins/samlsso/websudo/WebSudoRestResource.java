/*
 * Handles a JSON POST that asks to start an elevated WebSudo session. It first asks the
 * additional-authentication service for a new authentication, then parses the body for an optional
 * destination. When that authentication is enabled, it creates a token bound to the
 * authentication's status id and builds the WebSudo servlet URL the browser should visit
 * afterwards, carrying the token and the encoded destination. The reply is a TriggerWebSudoResult
 * serialised to JSON. WebSudoServlet later resolves the token back to the status id to check the
 * outcome.
 */
package com.priritor.atlasplugins.samlsso.websudo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.SAMLSSORuntimeException;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.Utils;

import de.priritor.commons.util.StringUtil;
import de.priritor.samlauth.api.AdditionalAuthenticationData;
import de.priritor.samlauth.api.AdditionalAuthenticationService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/websudo")
public class WebSudoRestResource {

	private final AdditionalAuthenticationService additionalAuthenticationService;
	private final WebSudoService webSudoService;
	private final SamlSsoService samlSsoService;
	/**
	 * Used only to read request bodies; replies are serialised through Utils.asJsonString instead.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();

	private static final Logger logger = LoggerFactory.getLogger(WebSudoRestResource.class);

	@Inject
	public WebSudoRestResource(AdditionalAuthenticationService additionalAuthenticationService,
		WebSudoService webSudoService, SamlSsoService samlSsoService) {
		this.additionalAuthenticationService = additionalAuthenticationService;
		this.webSudoService = webSudoService;
		this.samlSsoService = samlSsoService;
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({MediaType.APPLICATION_JSON})
	public Response triggerNewWebsudoAuthentication(String triggerWebSudoRequestDataString,
		@Context final HttpServletRequest request) {
		// Runs before the body is parsed, so the authentication is requested even when parsing
		// then fails with 400.
		AdditionalAuthenticationData additionalAuthenticationData = additionalAuthenticationService.requestAuthentication(request,  "Start WebSudo session");

		TriggerWebSudoRequestData triggerWebSudoRequestData;
		try {
			// Jackson builds the object through the @JsonCreator constructor. A body holding the
			// JSON literal null yields a null object, which the null check below covers. An empty
			// or malformed body throws and ends in 400.
			triggerWebSudoRequestData = objectMapper.readValue(triggerWebSudoRequestDataString, TriggerWebSudoRequestData.class);
		} catch (IOException e) {
			// The raw body comes straight from the client, so it is sanitised before being logged.
			logger.warn("Could not parse triggerWebSudoRequestData from String {}",
				StringUtil.sanitize(triggerWebSudoRequestDataString),e);
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		if (additionalAuthenticationData.isEnabled()) {
			String authenticationUrl = additionalAuthenticationData.getAuthenticationUrl();

			String webSudoDestination = triggerWebSudoRequestData == null ? null : triggerWebSudoRequestData.getWebSudoDestination();
			// The servlet later maps this token back to the status id, so the status id itself
			// never appears in the returned URL.
			String token = webSudoService.createToken(additionalAuthenticationData.getStatusId());
			String afterAuthenticationUrl;
			try {
				// The destination is URL-encoded so that its own query characters stay inside the
				// webSudoDestination parameter, e.g. "/a?b=1" becomes "%2Fa%3Fb%3D1"; a missing one
				// (or a "null" body) stays empty, so that the servlet redirects to the default.
				afterAuthenticationUrl =
					samlSsoService.getRelativeBaseUrl() + "/plugins/servlet/samlsso/websudo?token=" + token
						+ "&webSudoDestination=" + URLEncoder.encode(webSudoDestination == null ? "" : webSudoDestination, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Should never happen because "UTF-8" is a standard Charset
				throw new SAMLSSORuntimeException("Unsupported Encoding should never happen", e);
			}

			// Example: a token T and a destination "/a" give an afterAuthenticationUrl of base +
			// "/plugins/servlet/samlsso/websudo?token=T&webSudoDestination=%2Fa", next to the
			// service's authentication URL.
			return Response.ok(Utils.asJsonString(new TriggerWebSudoResult(true, authenticationUrl, afterAuthenticationUrl))).build();
		} else {
			// When the authentication is disabled, no token is created and the client gets enabled
			// false with both URLs null.
			return Response.ok(Utils.asJsonString(new TriggerWebSudoResult(false, null, null))).build();
		}
	}

	/**
	 * Request body shape; a body without a webSudoDestination property leaves the field null,
	 * which later becomes an empty parameter.
	 */
	@JsonAutoDetect
	public static class TriggerWebSudoRequestData {
		private final String webSudoDestination;

		@JsonCreator
		public TriggerWebSudoRequestData(@JsonProperty("webSudoDestination") String webSudoDestination) {
			this.webSudoDestination = webSudoDestination;
		}

		public String getWebSudoDestination() {
			return webSudoDestination;
		}
	}

	/**
	 * Immutable reply built once per request; both URLs are null exactly when enabled is false.
	 */
	@JsonAutoDetect
	public static class TriggerWebSudoResult {
		private final boolean enabled;
		private final String authenticationUrl;
		private final String afterAuthenticationUrl;

		public TriggerWebSudoResult(boolean enabled, String authenticationUrl, String afterAuthenticationUrl) {
			this.enabled = enabled;
			this.authenticationUrl = authenticationUrl;
			this.afterAuthenticationUrl = afterAuthenticationUrl;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public String getAuthenticationUrl() {
			return authenticationUrl;
		}

		public String getAfterAuthenticationUrl() {
			return afterAuthenticationUrl;
		}
	}
}
