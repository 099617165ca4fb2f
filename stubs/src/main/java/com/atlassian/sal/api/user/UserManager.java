// Stand-in for SAL's UserManager.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
    String getRemoteUsername(HttpServletRequest request);

    boolean isSystemAdmin(String username);

    UserProfile getUserProfile(String username);
}
