package splg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import splg.json.JsonObject;
import splg.json.JsonValue;

/**
 * A Leistungsgruppe with its rules. A lower priority wins; -1 leaves an age bound open; validFrom
 * and validTo are MMdd within the definition year.
 */
public class SPLG {

	public String name;

	public String display;

	public int sort;

	public int priority;

	public boolean quer;

	public boolean avs;

	public boolean icd_only;

	public int min_alter;

	public int max_alter;

	public String validFrom;

	public String validTo;

	public int mfz_spital;

	public int mfz_operateur;

	/**
	 * Display names of selected SPLGs that keep this one out of the LGs and quer SPLGs.
	 */
	public List<String> excludes = new ArrayList<>();

	Map<String, Rule> rules = new LinkedHashMap<>();

	static SPLG fromJSON(JsonObject json) {
		SPLG splg = new SPLG();
		splg.name = json.getString("name");
		splg.display = json.getString("display", splg.name);
		splg.sort = json.getInt("sort", 0);
		splg.priority = json.getInt("priority", 0);
		splg.quer = json.getBoolean("quer", false);
		splg.avs = json.getBoolean("avs", false);
		splg.icd_only = json.getBoolean("icd_only", false);
		splg.min_alter = json.getInt("min_alter", -1);
		splg.max_alter = json.getInt("max_alter", -1);
		splg.validFrom = json.getString("valid_from", "0101");
		splg.validTo = json.getString("valid_to", "1231");
		splg.mfz_spital = json.getInt("mfz_spital", 0);
		splg.mfz_operateur = json.getInt("mfz_operateur", 0);
		for (JsonValue exclude : json.getList("excludes")) {
			splg.excludes.add(exclude.asString());
		}
		for (JsonValue jsonRule : json.getList("rules")) {
			Rule rule = Rule.fromJSON(jsonRule.asObject(), splg);
			splg.rules.put(rule.name, rule);
		}
		return splg;
	}
}
