// Stand-in for atlassian-plugins' Plugin.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();
}
