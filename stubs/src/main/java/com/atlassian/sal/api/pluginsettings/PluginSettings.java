// Stand-in for SAL's PluginSettings: the host's key-value store for plug-ins.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);

    Object remove(String key);
}
