/*
 * Loads usersync.properties from the classpath once, when the class is initialised, and answers
 * every lookup from that map; get returns null for an absent key.
 */
package de.priritor.usersync.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The properties of the plug-in, read from usersync.properties.
 */
public final class UserSyncPluginProperties {

	private static final Properties PROPERTIES = load();

	private UserSyncPluginProperties() {
	}

	public static String get(String key) {
		return PROPERTIES.getProperty(key);
	}

	private static Properties load() {
		Properties properties = new Properties();
		try (InputStream in = UserSyncPluginProperties.class.getResourceAsStream("/usersync.properties")) {
			properties.load(in);
		} catch (IOException e) {
			// A read failure becomes unchecked and so fails class initialisation.
			throw new UncheckedIOException(e);
		}
		return properties;
	}
}
