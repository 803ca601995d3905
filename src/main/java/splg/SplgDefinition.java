/*
 * Holds a versioned SPLG definition read from JSON, plain or gzip-compressed, and indexes its
 * SPLGs. fromJSON checks the id, fills the header fields and collects SPLBs by name. update() then
 * flattens the SPLGs of every SPLB into splgs, which the lookup and sorting methods read. After
 * splbs changes, update() must run again before splgs reflects it.
 */
package splg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import splg.json.JsonObject;
import splg.json.JsonParser;
import splg.json.JsonValue;

public class SplgDefinition {

	/**
	 * Denotes the version of the definition file.
	 */

	public String defVersion;

	/**
	 * Denotes the base version of the definition, may be null.
	 */

	public String baseVersion;

	/**
	 * Missing icd_year, chop_year and ad_year become 0.
	 */
	public int icdYear;

	public int chopYear;

	public int adYear;

	public String descriptionDE;

	public String descriptionFR;

	/**
	 * A TreeMap, so SPLBs and the label lists iterate in name order.
	 */
	Map<String, SPLB> splbs = new TreeMap<>();

	/**
	 * Flat index of all SPLGs by name, rebuilt by update(). When two SPLBs hold the same SPLG
	 * name, the one from the SPLB later in name order wins.
	 */
	Map<String, SPLG> splgs = new TreeMap<>();

	public static SplgDefinition load(File file) throws IOException {
		// Only a case-insensitive .json suffix means plain UTF-8 JSON.
		if (file.getName().toLowerCase().endsWith(".json")) {
			try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				return fromJSON(new JsonParser(reader).parseObject());
			}
		} else {
			// other files are gzip compressed json
			try (FileInputStream in = new FileInputStream(file); BufferedReader reader = new BufferedReader(
				new InputStreamReader(new GZIPInputStream(in), StandardCharsets.UTF_8))) {
				return fromJSON(new JsonParser(reader).parseObject());
			}
		}
	}

	public static SplgDefinition load(Reader reader) throws IOException {
		return fromJSON(new JsonParser(reader).parseObject());
	}

	static SplgDefinition fromJSON(JsonObject json) {
		SplgDefinition def = new SplgDefinition();

		// Throws before reading any other field if the id is not "splg-definition".
		if (!json.getString("id", "").equals("splg-definition")) {
			throw new RuntimeException("Invalid splg-definition format");
		}

		def.defVersion = json.getString("defversion");
		def.baseVersion = json.getString("baseversion", null);
		def.icdYear = json.getInt("icd_year", 0);
		def.chopYear = json.getInt("chop_year", 0);
		def.adYear = json.getInt("ad_year", 0);
		def.descriptionDE = json.getString("description_de");
		def.descriptionFR = json.getString("description_fr");

		// splbs
		for (JsonValue jsonSPLB : json.getList("splbs")) {
			SPLB splb = SPLB.fromJSON(jsonSPLB.asObject(), def);
			def.splbs.put(splb.name, splb);
		}

		def.update();

		return def;
	}

	SplgDefinition() {
	}

	/*
	 * Constructor with a given definition version
	 */
	SplgDefinition(String defVersion) {
		this.defVersion = defVersion;
	}

	void update() {
		// Clearing first keeps SPLGs that are no longer in any SPLB from lingering.
		splgs.clear();
		for (SPLB splb : splbs.values()) {
			for (SPLG splg : splb.splgs.values()) {
				splgs.put(splg.name, splg);
			}
		}
	}

	SPLG getSPLG(String name) {
		// The guard is needed because a TreeMap with natural ordering throws NullPointerException
		// on get(null).
		if (name == null) {
			return null;
		}
		return splgs.get(name);
	}

	List<SPLG> getAllSPLGs() {
		return new ArrayList<>(splgs.values());
	}

	List<SPLG> getSortedSPLGs() {
		List<SPLG> l = getAllSPLGs();
		// Collections.sort is stable, so SPLGs with equal sort values keep their name order.
		Collections.sort(l, Comparator.comparingInt(splg -> splg.sort));
		return l;
	}

	List<SPLG> getPrioritizedSPLGs() {
		List<SPLG> l = getAllSPLGs();
		Collections.sort(l, Comparator.comparingInt(splg -> splg.priority));
		return l;
	}

	/*
	 * Return the display names of all SPLGs sorted by "sort" and including "BP" as first element
	 */
	public List<String> getSPLGNames() {
		// BP always comes first, and an SPLG displayed as BP is skipped so it appears only once.
		// For example, displays A, BP, C in sort order give BP, A, C.
		List<String> names = new ArrayList<>();
		names.add("BP");
		for (SPLG splg : getSortedSPLGs()) {
			if (splg.display.equals("BP")) {
				continue;
			}
			names.add(splg.display);
		}
		return names;
	}

	public List<String> getSPLBLabels(String language) {
		List<String> labels = new ArrayList<String>();
		for (SPLB splb : splbs.values()) {
			// Any language other than "fr" gets the German label.
			if (language.equals("fr")) {
				labels.add(splb.labelFR);
			} else {
				labels.add(splb.labelDE);
			}
		}
		return labels;
	}

	@Override
	public String toString() {
		return defVersion;
	}

	/*
	 * Convenience method returning the year of the definition (second "_"-separated part of the defversion)
	 *
	 * @return the year of the defversion as integer
	 */
	public int getYear() {
		// For example, defversion x_2024_y gives 2024. It throws when there is no second part or
		// the second part is not a number.
		return Integer.parseInt(defVersion.split("_")[1]);
	}

}
