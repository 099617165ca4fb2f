/*
 * Wraps a string-keyed map, stored without copying, as structured data that Jackson writes as the
 * map itself.
 */
package de.priritor.commons.data;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapStructuredData implements StructuredData {

	private final Map<String, Object> values;

	public MapStructuredData(Map<String, Object> values) {
		this.values = values;
	}

	@Override
	public boolean isEmpty() {
		return values.isEmpty();
	}

	@Override
	@JsonValue
	public Map<String, Object> asStringMap() {
		return values;
	}

	@Override
	public StructuredData mergeInto(StructuredData other) {
		// Keeps other's key order, then this map's values overwrite equal keys. For example, other
		// {a:1,b:2} with this {b:3} gives {a:1,b:3}.
		Map<String, Object> merged = new LinkedHashMap<>(other.asStringMap());
		merged.putAll(values);
		return new MapStructuredData(merged);
	}
}
