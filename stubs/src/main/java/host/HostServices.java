// Host stand-in: the product's SAL/Crowd services (base URL, plug-in settings, users, WebSudo) over the sample data.
package host;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HostServices implements ApplicationProperties, PluginSettingsFactory, PluginSettings, UserManager, CrowdService, WebSudoManager,
        GlobalPermissionManager, PermissionManager {
    private static final String WEBSUDO_KEY = "host.websudo";

    private final String baseUrl;
    private final String version;
    final Map<String, HostUser> users = new ConcurrentHashMap<>();
    private final Map<String, Object> settings = Collections.synchronizedMap(new HashMap<>());
    private final AtomicLong directoryIds = new AtomicLong(10000);

    /** The sample data file's form. */
    public static class Data {
        public List<HostUser> users;
        public Map<String, JsonNode> settings;
    }

    public static class HostUser implements User, UserProfile {
        public String name;
        public String password;
        public String email;
        public String displayName;
        public List<String> groups;
        public boolean sysadmin;

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }
    }

    public HostServices(String baseUrl, String version, Data data) {
        this.baseUrl = baseUrl;
        this.version = version;
        data.users.forEach(user -> users.put(user.name, user));
        // Settings may be written as JSON in the sample file; the plug-in reads them as strings.
        data.settings.forEach((key, value) -> settings.put(key, value.isTextual() ? value.asText() : value.toString()));
    }

    public String getBaseUrl(UrlMode urlMode) {
        // Only UrlMode.ABSOLUTE yields the base URL here; every other mode yields an empty string,
        // although SAL's CANONICAL mode also answers the absolute base URL.
        return urlMode == UrlMode.ABSOLUTE ? baseUrl : "";
    }

    public String getVersion() {
        return version;
    }

    public PluginSettings createGlobalSettings() {
        return this;
    }

    public Object get(String key) {
        return settings.get(key);
    }

    public Object put(String key, Object value) {
        // Any value type is stored in this stub, while SAL's PluginSettings accepts only strings,
        // string lists, string maps and Properties and throws IllegalArgumentException otherwise.
        return settings.put(key, value);
    }

    public Object remove(String key) {
        return settings.remove(key);
    }

    public String getRemoteUsername(HttpServletRequest request) {
        return request.getRemoteUser();
    }

    public boolean isSystemAdmin(String username) {
        HostUser user = username == null ? null : users.get(username);
        return user != null && user.sysadmin;
    }

    public UserProfile getUserProfile(String username) {
        return username == null ? null : users.get(username);
    }

    public User getUser(String name) {
        return users.get(name);
    }

    public long addDirectory(String name) {
        return directoryIds.incrementAndGet();
    }

    public void updateUser(String name, String displayName, String email, Set<String> groups) {
        HostUser user = users.computeIfAbsent(name, n -> new HostUser());
        user.name = name;
        user.displayName = displayName;
        user.email = email;
        user.groups = new ArrayList<>(groups);
    }

    public void renameUser(String name, String newName) {
        HostUser user = users.remove(name);
        if (user != null) {
            user.name = newName;
            users.put(newName, user);
        }
    }

    public boolean isEnabled() {
        // WebSudo is fixed on here, whereas the products let administrators switch it off.
        return true;
    }

    public boolean hasValidSession(HttpSession session) {
        return session != null && session.getAttribute(WEBSUDO_KEY) != null;
    }

    public void startWebSudoSession(HttpServletRequest request, HttpServletResponse response) {
        request.getSession().setAttribute(WEBSUDO_KEY, true);
    }
}
