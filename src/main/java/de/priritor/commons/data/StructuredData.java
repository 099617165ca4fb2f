package de.priritor.commons.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values, as read from JSON (nested objects are maps, arrays are lists).
 */
public interface StructuredData {

	static StructuredData create() {
		// LinkedHashMap keeps the values in insertion order.
		return new MapStructuredData(new LinkedHashMap<>());
	}

	static StructuredData parseJson(String json) {
		try {
			// A JSON array or scalar does not fit the map type and fails too, so it is reported as
			// not a JSON object.
			return new MapStructuredData(new ObjectMapper().readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {}));
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Not a JSON object", e);
		}
	}

	boolean isEmpty();

	Map<String, Object> asStringMap();

	/**
	 * Returns other's values with this one's values added on top; neither is changed.
	 */
	StructuredData mergeInto(StructuredData other);
}
