/*
 * Copies a validation result's errors, warnings and children into a new result that also carries
 * an id, which may be null. The child results themselves are shared, not copied.
 */
package de.priritor.commons.validate.api;

import lombok.Getter;

/**
 * A validation result that names the object it belongs to.
 */
@Getter
public class ValidationResultWithId extends ValidationResult {

	private final String id;

	private ValidationResultWithId(ValidationResult result, String id) {
		super(result);
		this.id = id;
	}

	public static ValidationResultWithId create(ValidationResult result) {
		return create(result, null);
	}

	public static ValidationResultWithId create(ValidationResult result, String id) {
		return new ValidationResultWithId(result, id);
	}
}
