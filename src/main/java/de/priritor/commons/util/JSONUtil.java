package de.priritor.commons.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public final class JSONUtil {

	/**
	 * A configured ObjectMapper is thread-safe, so one shared instance per setting serves all
	 * callers.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * NON_EMPTY drops nulls, empty strings, empty collections, maps and arrays. For example,
	 * {a:"",b:1} is written as {"b":1}.
	 */
	private static final ObjectMapper MAPPER_WITHOUT_NULL_OR_EMPTY = new ObjectMapper().setDefaultPropertyInclusion(JsonInclude.Include.NON_EMPTY);

	private JSONUtil() {
	}

	public static String asJson(Object object) {
		return write(MAPPER, object);
	}

	/**
	 * Like asJson, but leaves out properties that are null or empty (strings, collections, maps).
	 */
	public static String asJsonWithoutNullOrEmpty(Object object) {
		return write(MAPPER_WITHOUT_NULL_OR_EMPTY, object);
	}

	private static String write(ObjectMapper mapper, Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			// writeValueAsString(null) writes "null" without failing, so only a non-null object
			// gets here.
			throw new IllegalArgumentException("Could not write " + object.getClass().getName() + " as JSON", e);
		}
	}

	/**
	 * Parses the text; text that is not JSON gives a MissingNode.
	 */
	public static JsonNode asJsonNode(String json) {
		try {
			// Only JsonProcessingException is caught. Malformed text gives a MissingNode, on which
			// readString answers null and readLong answers 0.
			return MAPPER.readTree(json);
		} catch (JsonProcessingException e) {
			return MissingNode.getInstance();
		}
	}

	/**
	 * The field's text, or null when the field is missing or null.
	 */
	public static String readString(JsonNode node, String field) {
		// asText turns numbers and booleans into text, so 42 gives "42"; an object or array field
		// gives empty text.
		return node.hasNonNull(field) ? node.get(field).asText() : null;
	}

	/**
	 * The field's number, 0 when the field is missing.
	 */
	public static long readLong(JsonNode node, String field) {
		// path never gives null. A missing field and text that is no number both read as 0, while
		// "12" reads as 12.
		return node.path(field).asLong();
	}

	/**
	 * node must be an object node, or the cast fails; put replaces an existing value of the field.
	 */
	public static void updateValue(JsonNode node, String field, long value) {
		((ObjectNode) node).put(field, value);
	}
}
