/*
 * Builds a Leistungsbereich from JSON: its name, German and French labels, then each SPLG built by
 * SPLG.fromJSON.
 */
package splg;

import java.util.Map;
import java.util.TreeMap;

import splg.json.JsonObject;
import splg.json.JsonValue;

/**
 * A Leistungsbereich: a labelled set of SPLGs, keyed by SPLG name.
 */
public class SPLB {

	public String name;

	public String labelDE;

	public String labelFR;

	Map<String, SPLG> splgs = new TreeMap<>();

	static SPLB fromJSON(JsonObject json, SplgDefinition def) {
		SPLB splb = new SPLB();
		splb.name = json.getString("name");
		splb.labelDE = json.getString("label_de");
		splb.labelFR = json.getString("label_fr");
		for (JsonValue jsonSPLG : json.getList("splgs")) {
			SPLG splg = SPLG.fromJSON(jsonSPLG.asObject());
			// The TreeMap orders SPLGs by name; a repeated name keeps only the last one.
			splb.splgs.put(splg.name, splg);
		}
		return splb;
	}
}
