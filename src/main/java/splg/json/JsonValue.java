package splg.json;

import java.math.BigDecimal;
import java.util.List;

/**
 * One JSON value: a String, a BigDecimal, a Boolean, a JsonObject, a List of JsonValue or null.
 */
public class JsonValue {
	final Object value;

	JsonValue(Object value) {
		this.value = value;
	}

	public JsonObject asObject() {
		return (JsonObject) value;
	}

	/**
	 * Numbers and booleans give their text, so "8000" and 8000 read the same.
	 */
	public String asString() {
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value == null ? null : value.toString();
	}

	public int asInt() {
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).intValue();
		}
		return Integer.parseInt(asString().trim());
	}

	public boolean asBoolean() {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return Boolean.parseBoolean(asString());
	}

	@SuppressWarnings("unchecked")
	public List<JsonValue> asList() {
		return (List<JsonValue>) value;
	}
}
