package de.priritor.commons.validate.api;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A text for the user, with an optional link to read more.
 */
@Getter
@AllArgsConstructor(staticName = "create")
public class ValidationMessage {

	private final String text;
	private final String link;

	public static ValidationMessage create(String text) {
		// A null link means no read-more link.
		return create(text, null);
	}
}
