/*
 * Builds one group of a rule from its JSON object and links it both ways: the group points to its
 * rule and each code to the group, so a code reaches its SPLG through code.group.rule.splg.
 * Missing flags default to false and min_codes_required to 1.
 */
package splg;

import java.util.LinkedHashMap;
import java.util.Map;

import splg.json.JsonObject;
import splg.json.JsonValue;

/**
 * A group of codes in a rule, keyed "<catalogType>_<code>".
 */
public class Group {

	public String name;

	public int minCodesRequired;

	public boolean hdGroup;

	public boolean needsBilateral;

	public boolean stop;

	public boolean stopIfHD;

	public boolean mustGroup;

	Map<String, Code> codes = new LinkedHashMap<>();

	Rule rule;

	static Group fromJSON(JsonObject json, Rule rule) {
		Group group = new Group();
		group.rule = rule;
		group.name = json.getString("name");
		group.minCodesRequired = json.getInt("min_codes_required", 1);
		group.hdGroup = json.getBoolean("hd_group", false);
		group.needsBilateral = json.getBoolean("needs_bilateral", false);
		group.stop = json.getBoolean("stop", false);
		group.stopIfHD = json.getBoolean("stop_if_hd", false);
		group.mustGroup = json.getBoolean("must_group", false);
		for (JsonValue jsonCode : json.getList("codes")) {
			Code code = Code.fromJSON(jsonCode.asObject(), group);
			// A repeated key replaces the earlier code but keeps that code's place in the
			// LinkedHashMap order.
			group.codes.put(code.catalogType + "_" + code.name, code);
		}
		return group;
	}
}
