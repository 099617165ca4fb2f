/*
 * Reads the users of one tenant from Microsoft Graph and either hands each user that passes the
 * group filter to a sync function (doSync) or returns one user as a find result (findUser). Both
 * paths first get an access token from the base class and then read through get and getAll. getAll
 * follows @odata.nextLink from page to page and collects every value. Each user's groups come from
 * its memberOf listing through getGroups, which keeps only group objects of the kinds the
 * configuration enables. isRequired then decides whether the user is passed on at all.
 */
package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.spi.AbstractOAuthAuthorizationCodeConnector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the users of an Entra ID tenant and their groups from Microsoft Graph.
 */
public class AzureConnector extends AbstractOAuthAuthorizationCodeConnector<AzureConnectorConfiguration> {

	private static final Logger logger = LoggerFactory.getLogger(AzureConnector.class);

	public AzureConnector(@Nonnull ConnectorService connectorService, @Nonnull AtlasUserAdapter atlasUserAdapter, @Nonnull AzureConnectorConfiguration configuration,
		boolean fullInitialisation, long timestampConfigChanged) {
		super(connectorService, atlasUserAdapter, configuration, fullInitialisation, timestampConfigChanged);
	}

	@Nonnull
	@Override
	protected String getTokenEndpoint() {
		return configuration.getLoginEndpoint() + "/" + configuration.getDirectoryTenantId() + "/oauth2/v2.0/token";
	}

	/**
	 * Hands every user that is in one of the required groups (or every user, when none are
	 * required) to the sync function, with the names of its groups of the fetched group types.
	 */
	@Override
	protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
		try {
			// One token is fetched per run and reused for every page and every memberOf request of
			// that run.
			String accessToken = getAccessToken();
			int read = 0;
			int skipped = 0;
			// getAll reads every page before the loop starts, so all users are held in memory
			// before the first one is synced.
			for (JsonNode user : getAll(users().build().toString(), accessToken)) {
				read++;
				// Every user costs its own memberOf read, so a run over n users makes at least n +
				// 1 Graph reads.
				Set<String> groups = getGroups(user.path("id").asText(), accessToken);
				if (isRequired(groups)) {
					syncFunction.sync(user.path("userPrincipalName").asText(), JSONUtil.readString(user, "displayName"), JSONUtil.readString(user, "mail"), groups);
				} else {
					skipped++;
				}
			}
			syncStatusFacade.addMessage(read + " users read from Entra ID, " + skipped + " of them not in the required groups");
		} catch (AccessTokenException | IOException e) {
			syncStatusFacade.fail("Reading the users from Entra ID failed: " + e.getMessage(), logger);
		}
	}

	/**
	 * @param identifier the object id or the userPrincipalName
	 */
	@Nonnull
	@Override
	protected FindUserResult findUser(@Nonnull String identifier, @Nullable MapStructuredData additionalData) throws AccessTokenException, IOException {
		String accessToken = getAccessToken();
		// The identifier is added as a single path segment, which HttpUrl encodes. If Graph
		// answers 404, get returns a MissingNode and the user is reported as not found.
		JsonNode user = get(users().addPathSegment(identifier).build().toString(), accessToken);
		if (user.isMissingNode()) {
			return FindUserResult.notFound();
		}
		Set<String> groups = getGroups(user.path("id").asText(), accessToken);
		// A user outside the required groups is reported exactly like an unknown user.
		if (!isRequired(groups)) {
			return FindUserResult.notFound();
		}
		return FindUserResult.found(user.path("userPrincipalName").asText(), JSONUtil.readString(user, "displayName"), JSONUtil.readString(user, "mail"), groups);
	}

	private boolean isRequired(Set<String> groups) {
		// Matching is by exact group display name. With required [A, B], the groups {B, C} pass
		// and {C} does not. An empty required list lets every user through.
		return configuration.getRequiredConnectorGroups().isEmpty() || !Collections.disjoint(groups, configuration.getRequiredConnectorGroups());
	}

	private Set<String> getGroups(String userId, String accessToken) throws IOException {
		Set<String> groups = new HashSet<>();
		for (JsonNode group : getAll(users().addPathSegment(userId).addPathSegment("memberOf").build().toString(), accessToken)) {
			// Entries of memberOf whose @odata.type is not a group are skipped. Groups are
			// collected by display name, so two groups with the same name end up as one entry.
			if ("#microsoft.graph.group".equals(group.path("@odata.type").asText()) && isFetched(group)) {
				groups.add(group.path("displayName").asText());
			}
		}
		return groups;
	}

	/**
	 * Security groups, Office 365 groups that are not security enabled, and distribution groups are
	 * fetched as configured.
	 */
	private boolean isFetched(JsonNode group) {
		// The order of the checks decides the kind. A security-enabled Unified group counts as a
		// security group. A group that is neither security-enabled nor Unified counts as a
		// distribution group.
		if (group.path("securityEnabled").asBoolean()) {
			return configuration.isFetchSecurityGroups();
		}
		for (JsonNode groupType : group.path("groupTypes")) {
			if ("Unified".equals(groupType.asText())) {
				return configuration.isFetchOffice365GroupsNonSecurityEnabled();
			}
		}
		return configuration.isFetchDistributionGroups();
	}

	private HttpUrl.Builder users() {
		// HttpUrl.get throws IllegalArgumentException when the Graph endpoint is not an http or
		// https URL. addPathSegments splits on the slash, which gives .../v1.0/users.
		return HttpUrl.get(configuration.getGraphEndpoint()).newBuilder().addPathSegments("v1.0/users");
	}

	/**
	 * Reads the values of all pages.
	 */
	private List<JsonNode> getAll(String url, String accessToken) throws IOException {
		List<JsonNode> values = new ArrayList<>();
		// The loop ends on the first page without @odata.nextLink. Each next link is used as the
		// full URL of the next request.
		while (url != null) {
			JsonNode page = get(url, accessToken);
			page.path("value").forEach(values::add);
			url = JSONUtil.readString(page, "@odata.nextLink");
		}
		return values;
	}

	/**
	 * @return the answer, a MissingNode when Graph does not know the resource
	 */
	private JsonNode get(String url, String accessToken) throws IOException {
		Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + accessToken).build();
		// try-with-resources closes the response, and with it its body, on every path.
		try (Response response = httpClient.newCall(request).execute()) {
			// Turning 404 into a MissingNode lets findUser tell an unknown user apart from a
			// failed request.
			if (response.code() == 404) {
				return MissingNode.getInstance();
			}
			if (!response.isSuccessful()) {
				throw new IOException("Graph answered " + response.code() + " for " + url);
			}
			return JSONUtil.asJsonNode(response.body().string());
		}
	}

	@Nonnull
	@Override
	public Class<AzureConnectorConfiguration> getConfigurationClass() {
		return AzureConnectorConfiguration.class;
	}

	@Nonnull
	@Override
	public String getTypeDisplayName() {
		return "Entra ID";
	}

	@Nonnull
	@Override
	public List<String> getConnectorAttributes() {
		return Arrays.asList("id", "userPrincipalName", "displayName", "mail");
	}

	@Override
	public boolean isAllowCustomConnectorAttributes() {
		return false;
	}

	@Override
	public boolean isCanSync() {
		return true;
	}

	@Override
	public boolean isCanGenerateSyncResult() {
		return true;
	}

	@Override
	public boolean isCanSyncSingleUser() {
		return true;
	}

	@Override
	public boolean isEditable() {
		return true;
	}
}
