package de.priritor.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class ClasspathUtil {

	private ClasspathUtil() {
	}

	/**
	 * Reads a classpath resource (absolute path, e.g. "/defaults/x.html") as UTF-8 text.
	 */
	public static String readFromClasspath(String path) {
		// The path is resolved against this class; without a leading "/" it is taken relative to
		// this package.
		try (InputStream in = ClasspathUtil.class.getResourceAsStream(path)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
