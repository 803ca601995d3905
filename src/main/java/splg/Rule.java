package splg;

import java.util.LinkedHashMap;
import java.util.Map;

import splg.json.JsonObject;
import splg.json.JsonValue;

/**
 * A rule of an SPLG: it triggers when enough of its groups are met.
 */
public class Rule {

	public String name;

	public int minGroupsRequired;

	/**
	 * The main diagnosis must lie in an hd group.
	 */
	public boolean hd;

	public boolean icd_only;

	public boolean needs_chop;

	/**
	 * A triggered rule with stop_splg drops its whole SPLG.
	 */
	public boolean stop_splg;

	Map<String, Group> groups = new LinkedHashMap<>();

	SPLG splg;

	static Rule fromJSON(JsonObject json, SPLG splg) {
		Rule rule = new Rule();
		rule.splg = splg;
		rule.name = json.getString("name");
		rule.minGroupsRequired = json.getInt("min_groups_required", 1);
		rule.hd = json.getBoolean("hd", false);
		rule.icd_only = json.getBoolean("icd_only", false);
		rule.needs_chop = json.getBoolean("needs_chop", false);
		rule.stop_splg = json.getBoolean("stop_splg", false);
		for (JsonValue jsonGroup : json.getList("groups")) {
			Group group = Group.fromJSON(jsonGroup.asObject(), rule);
			rule.groups.put(group.name, group);
		}
		return rule;
	}
}
