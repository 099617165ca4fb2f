// Stand-in for SAL's WebSudoManager: the host's WebSudo (admin re-authentication) state.
package com.atlassian.sal.api.websudo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface WebSudoManager {
    boolean isEnabled();

    boolean hasValidSession(HttpSession session);

    void startWebSudoSession(HttpServletRequest request, HttpServletResponse response);
}
