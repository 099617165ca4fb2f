// Stand-in for Crowd's embedded CrowdService: the host's user store.
package com.atlassian.crowd.embedded.api;

import java.util.Set;

public interface CrowdService {
    User getUser(String name);

    /** Stands in for Crowd's directory service: adds a directory, answers its id. */
    long addDirectory(String name);

    /** Adds or updates the user; its groups become the given ones. */
    void updateUser(String name, String displayName, String email, Set<String> groups);

    /** Stands in for Crowd's renameUser(User, String); an unknown user is left alone. */
    void renameUser(String name, String newName);
}
