package splg.json;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON object with its members in file order. A getter with a default gives the default when
 * the member is missing or null; getList gives an empty list then.
 */
public class JsonObject {
	final Map<String, JsonValue> members = new LinkedHashMap<>();

	private JsonValue get(String name) {
		JsonValue v = members.get(name);
		return v == null || v.value == null ? null : v;
	}

	public String getString(String name) {
		return getString(name, null);
	}

	public String getString(String name, String def) {
		JsonValue v = get(name);
		return v == null ? def : v.asString();
	}

	public int getInt(String name, int def) {
		JsonValue v = get(name);
		return v == null ? def : v.asInt();
	}

	public boolean getBoolean(String name, boolean def) {
		JsonValue v = get(name);
		return v == null ? def : v.asBoolean();
	}

	public List<JsonValue> getList(String name) {
		JsonValue v = get(name);
		return v == null ? Collections.emptyList() : v.asList();
	}
}
