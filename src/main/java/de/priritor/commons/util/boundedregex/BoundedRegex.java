/*
 * Matches a whole input against a regex under a wall-clock deadline. The input is wrapped in a
 * CharSequence whose character reads throw a private exception once the deadline has passed, and
 * that exception becomes the checked TimeoutExceededException.
 */
package de.priritor.commons.util.boundedregex;

import java.util.regex.Pattern;

/**
 * Regular expression matching with a time limit: past it the input stops answering.
 */
public final class BoundedRegex {

	private BoundedRegex() {
	}

	private static class Expired extends RuntimeException {
	}

	public static boolean matches(String regex, String input, long timeoutMillis) throws TimeoutExceededException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		CharSequence bounded = new CharSequence() {
			@Override
			public char charAt(int index) {
				// Only character reads check the clock, so calls to length and subSequence never
				// time out.
				if (System.currentTimeMillis() > deadline) {
					throw new Expired();
				}
				return input.charAt(index);
			}

			@Override
			public int length() {
				return input.length();
			}

			@Override
			public CharSequence subSequence(int start, int end) {
				return input.subSequence(start, end);
			}
		};
		try {
			return Pattern.compile(regex).matcher(bounded).matches();
		} catch (Expired e) {
			throw new TimeoutExceededException();
		}
	}
}
