package de.priritor.commons.util;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Only null and "" count as empty; whitespace does not.
	 */
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Replaces control characters (line breaks, tabs, ...) and line/paragraph separators with "_",
	 * so that a value written to the log cannot forge log lines. Null stays null.
	 */
	public static String sanitize(String s) {
		return s == null ? null : s.replaceAll("[\\p{Cc}\\p{Zl}\\p{Zp}]", "_");
	}
}
