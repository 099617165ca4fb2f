// Stand-in for Crowd's embedded User.
package com.atlassian.crowd.embedded.api;

public interface User {
    String getName();
}
