// Stand-in for SAL's ApplicationProperties: the host's base URL and version.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl(UrlMode urlMode);

    String getVersion();
}
