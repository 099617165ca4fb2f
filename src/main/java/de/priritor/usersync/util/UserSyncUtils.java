package de.priritor.usersync.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.usersync.spi.ConnectorConfiguration;

import javax.annotation.Nonnull;

import okhttp3.OkHttpClient;

public final class UserSyncUtils {

	/**
	 * reads configurations, leaving out the fields that the configuration class does not have
	 */
	public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	/**
	 * shared by the connectors that call directories over HTTP
	 */
	public static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

	private UserSyncUtils() {
	}

	public static boolean mappingWithTargetNameExists(@Nonnull ConnectorConfiguration configuration, @Nonnull String targetName) {
		// The raw map value is compared with equals, so only a String equal to targetName matches;
		// a mapping without targetName never matches.
		return configuration.getUserAttributeMapping().stream().anyMatch(mapping -> targetName.equals(mapping.get("targetName")));
	}
}
