/*
 * Issues random tokens that point to additional-authentication status ids, kept in an AgingMap, so
 * that a status id can later be found from its token through getStatusId. The WebSudo checks and
 * session start go straight to the host's WebSudoManager and do not touch the token map.
 */
package com.priritor.atlasplugins.samlsso.websudo;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.priritor.atlasplugins.samlsso.AgingMap;
import com.priritor.atlasplugins.samlsso.TokenGenerator;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Component;

/**
 * Maps WebSudo tokens to additional authentication status ids and hands on to the host's WebSudo.
 */
@Component
public class WebSudoService {

	private final WebSudoManager webSudoManager;
	private final AgingMap<String, String> tokens = new AgingMap<>();

	@Inject
	public WebSudoService(@ComponentImport WebSudoManager webSudoManager) {
		this.webSudoManager = webSudoManager;
	}

	public String createToken(String statusId) {
		String token = TokenGenerator.create();
		// The token is the key, so the status id can only be found by someone who holds the token.
		tokens.put(token, statusId);
		return token;
	}

	public String getStatusId(String token) {
		// A null token gives null without a map lookup.
		return token == null ? null : tokens.get(token);
	}

	public boolean isEnabled() {
		return webSudoManager.isEnabled();
	}

	public boolean hasValidSession(HttpSession session) {
		return webSudoManager.hasValidSession(session);
	}

	public void startSession(HttpServletRequest request, HttpServletResponse response) {
		webSudoManager.startWebSudoSession(request, response);
	}
}
