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
		return ((BigDecimal) value).intValue();
	}

	public boolean asBoolean() {
		return (Boolean) value;
	}

	@SuppressWarnings("unchecked")
	public List<JsonValue> asList() {
		return (List<JsonValue>) value;
	}
}
