package de.priritor.commons.validate.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Errors and warnings of one object; the results of its fields are children, keyed by field name.
 * Valid when neither it nor any child has an error.
 */
@Getter
public class ValidationResult {

	private final List<ValidationMessage> errors = new ArrayList<>();
	private final List<ValidationMessage> warnings = new ArrayList<>();
	/**
	 * LinkedHashMap keeps fields in the order they were first reported.
	 */
	private final Map<String, ValidationResult> children = new LinkedHashMap<>();

	protected ValidationResult() {
	}

	/**
	 * The lists and the child map are copied, but the child results themselves are shared with
	 * other.
	 */
	protected ValidationResult(ValidationResult other) {
		errors.addAll(other.errors);
		warnings.addAll(other.warnings);
		children.putAll(other.children);
	}

	public static ValidationResult create() {
		return new ValidationResult();
	}

	public void addError(String error) {
		addError(ValidationMessage.create(error));
	}

	public void addError(ValidationMessage error) {
		errors.add(error);
	}

	public void addWarning(String warning) {
		warnings.add(ValidationMessage.create(warning));
	}

	public void add(String field, String error) {
		add(field, error, null);
	}

	/**
	 * Adds an error and/or a warning to the field; a null one is skipped.
	 */
	public void add(String field, String error, String warning) {
		add(field, error == null ? null : ValidationMessage.create(error), warning == null ? null : ValidationMessage.create(warning));
	}

	public void add(String field, ValidationMessage error, ValidationMessage warning) {
		// Repeated reports for one field collect in the same child. The child is created even when
		// both messages are null and stays until removeEmptyChildren.
		ValidationResult child = children.computeIfAbsent(field, f -> create());
		if (error != null) {
			child.errors.add(error);
		}
		if (warning != null) {
			child.warnings.add(warning);
		}
	}

	/**
	 * Sets the result of a nested object as the field's result.
	 */
	public void add(String field, ValidationResult child) {
		// Replaces any child already under the field, together with its messages.
		children.put(field, child);
	}

	public boolean isValid() {
		// Warnings never make a result invalid; an error at any depth does.
		return errors.isEmpty() && children.values().stream().allMatch(ValidationResult::isValid);
	}

	/**
	 * Removes, at every depth, the children that hold no error, no warning and no child.
	 */
	public void removeEmptyChildren() {
		// Children are pruned first, so a parent whose children were all empty becomes empty
		// itself and is removed in the same pass.
		children.values().forEach(ValidationResult::removeEmptyChildren);
		children.values().removeIf(c -> c.errors.isEmpty() && c.warnings.isEmpty() && c.children.isEmpty());
	}
}
