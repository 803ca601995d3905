/*
 * Loads per-site lists of LA entries, each holding an SPLG code with validFrom and validTo dates,
 * from JSON or semicolon-separated legacy files into one keyed map, and answers lookups against
 * it. Both parsers build keys with key() and store each entry's list under its full key unless
 * that key is already taken. When plz or location are set, they also store it under a key without
 * plz and location; spitaeler and standorte collect the distinct burnrs and sites. getStatus,
 * getList and hasLA then walk a fixed chain of local and reference keys, finding reference keys by
 * scanning the map with referenz_key. Further loads add to the same map, while bereich, year and
 * listversion take the values of the last source that sets them.
 */
package splg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import splg.json.JsonObject;
import splg.json.JsonParser;
import splg.json.JsonValue;

public class Spitalliste implements Iterable<String> {

	/**
	 * Shared by all instances for every date this class parses; SimpleDateFormat is lenient by
	 * default, so an out-of-range day such as 31.02.2024 rolls over to 2 March instead of failing.
	 */
	private static DateFormat datefmtfull = new SimpleDateFormat("dd.MM.yyyy");

	public Bereich bereich;

	/**
	 * Appended to the day-month strings from JSON and legacy validity codes, and used for the
	 * fallback dates and the BPN entries.
	 */
	public int year;

	/**
	 * Set to year + ".1" by the loaders, then replaced by the JSON listversion or by the one taken
	 * from a matching legacy file name.
	 */
	public String listversion;

	/**
	 * A name is added only after its source parsed without an exception.
	 */
	public List<String> filenames = new ArrayList<>();

	/**
	 * maps from "spital_plz_location_canton_isref" to list of LAs
	 */
	public Map<String, List<LA>> las = new LinkedHashMap<>();

	/**
	 * Distinct burnrs in first-seen order.
	 */
	public List<String> spitaeler = new ArrayList<>();

	/**
	 * Distinct sites as burnr_plz, with _location appended for JSON entries and -location for
	 * legacy entries.
	 */
	public List<String> standorte = new ArrayList<>();

	public static Spitalliste load(File file, Bereich bereich, int year) throws IOException {
		return load(Collections.singletonList(file), bereich, year);
	}

	/**
	 * fromJSON replaces bereich, year and listversion with the JSON's type, year and listversion,
	 * so the values set here only hold until then.
	 */
	public static Spitalliste load(Reader reader, Bereich bereich, int year, String name) throws IOException {
		Spitalliste list = new Spitalliste();
		list.bereich = bereich;
		list.year = year;
		list.listversion = year + ".1";
		list.filenames.add(name);
		list.fromJSON(reader);
		return list;
	}

	/**
	 * Chooses the parser by a case-insensitive .json suffix and reads every other file as a legacy
	 * list. A JSON file overrides bereich, year and listversion for the files after it.
	 */
	public static Spitalliste load(List<File> files, Bereich bereich, int year) throws IOException {
		Spitalliste list = new Spitalliste();
		list.bereich = bereich;
		list.year = year;
		list.listversion = year + ".1";
		for (File file : files) {
			if (file.getName().toLowerCase().endsWith(".json")) {
				list.fromJSON(file);
			} else {
				list.fromLegacy(file);
			}
			list.filenames.add(file.getName());
		}
		return list;
	}

	/**
	 * Merges another JSON list into this one; keys that already exist keep their first list, see
	 * fromJSON.
	 */
	public void loadAdditional(Reader reader, String filename) throws IOException {
		fromJSON(reader);
		filenames.add(filename);
	}

	public void loadAdditional(File file) throws IOException {
		fromJSON(file);
		filenames.add(file.getName());
	}

	/**
	 * Reads the file as UTF-8 and closes it even when parsing throws.
	 */
	private void fromJSON(File file) throws IOException {
		try (BufferedReader reader = new BufferedReader(
			new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			fromJSON(reader);
		}
	}

	private void fromJSON(Reader reader) throws IOException {
		JsonParser parser = new JsonParser(reader);
		JsonObject json = parser.parseObject();
		fromJSON(json);
	}

	/**
	 * @return the begin of the given date, or 1. Jan of the list year
	 */
	private Date parseDateBegin(String datestr) {
		try {
			return datefmtfull.parse(datestr);
		} catch (ParseException e) {
			Calendar firstDay = Calendar.getInstance();
			firstDay.set(Calendar.YEAR, year);
			firstDay.set(Calendar.MONTH, Calendar.JANUARY);
			firstDay.set(Calendar.DAY_OF_MONTH, 1);
			firstDay.set(Calendar.HOUR_OF_DAY, 0);
			firstDay.set(Calendar.MINUTE, 0);
			firstDay.set(Calendar.SECOND, 0);
			firstDay.set(Calendar.MILLISECOND, 0);
			return firstDay.getTime();
		}
	}

	/**
	 * @return the end of the given date, or 31. Dec of the list year
	 */
	private Date parseDateEnd(String datestr) {
		try {
			return datefmtfull.parse(datestr);
		} catch (ParseException e) {
			Calendar lastDay = Calendar.getInstance();
			lastDay.set(Calendar.YEAR, year);
			lastDay.set(Calendar.MONTH, Calendar.DECEMBER);
			lastDay.set(Calendar.DAY_OF_MONTH, 31);
			lastDay.set(Calendar.HOUR_OF_DAY, 23);
			lastDay.set(Calendar.MINUTE, 59);
			lastDay.set(Calendar.SECOND, 59);
			lastDay.set(Calendar.MILLISECOND, 999);
			return lastDay.getTime();
		}
	}

	/**
	 * Throws for any object whose id is not "spitalliste". An unknown or missing type counts as
	 * Akutsomatik, and a missing year becomes 1970, which then feeds every date built below.
	 */
	public void fromJSON(JsonObject json) {
		String id = json.getString("id", "");
		if (!id.equals("spitalliste")) {
			throw new RuntimeException("Invalid spitalliste format");
		}

		String type = json.getString("type", "akutsomatik");
		switch (type) {
		case "akutsomatik":
			bereich = Bereich.Akutsomatik;
			break;
		case "rehabilitation":
			bereich = Bereich.Rehabilitation;
			break;
		case "psychiatrie":
			bereich = Bereich.Psychiatrie;
			break;
		default:
			bereich = Bereich.Akutsomatik;
		}

		year = json.getInt("year", 1970);
		listversion = json.getString("listversion");

		for (JsonValue listval : json.getList("lists")) {
			JsonObject list = listval.asObject();
			String burnr = list.getString("burnr");
			String plz = list.getString("plz", "");
			String location = list.getString("location", "");
			// A missing reference flag counts as a reference list.
			boolean reference = list.getBoolean("reference", true);
			String canton = list.getString("canton");

			String key = key(burnr, plz, location, canton, reference);

			List<LA> lalist = new ArrayList<>();

			boolean bpeFound = false;
			for (JsonValue laval : list.getList("splgs")) {
				JsonObject spl = laval.asObject();
				String splg = spl.getString("splg");
				// The JSON gives only day and month, so for example valid_from "15.03." with year
				// 2024 becomes "15.03.2024". Missing values default to 01.01. and 31.12. of that
				// year.
				Date validFrom = parseDateBegin(spl.getString("valid_from", "01.01.") + year);
				Date validTo = parseDateEnd(spl.getString("valid_to", "31.12.") + year);
				LA la = new LA(splg, validFrom, validTo);
				lalist.add(la);
				if (splg.equals("BPE"))
					bpeFound = true;
			}

			// Key without plz and location. The first site of a burnr fills it with that site's
			// list, the same object, so a BPN added below also shows there. Any further site with
			// the same canton and reference flag replaces it with an immutable empty list, so a
			// lookup that falls back to it finds no LA.
			String altKey = key(burnr, "", "", canton, reference);
			if (!altKey.equals(key)) {
				// add entry for default location
				if (!las.containsKey(altKey)) {
					las.put(altKey, lalist);
				} else {
					las.put(altKey, Collections.emptyList());
				}
			}

			// For a duplicate key the first entry's list stays and this one is dropped.
			if (!las.containsKey(key)) {
				// add BPN entry if no BPE is in list
				if (!bpeFound && bereich == Bereich.Akutsomatik) {
					lalist.add(new LA("BPN", year));
				}
				las.put(key, lalist);
			}

			if (!spitaeler.contains(burnr)) {
				spitaeler.add(burnr);
			}
			String standort = burnr + "_" + plz;
			if (!location.isEmpty()) {
				standort += "_" + location;
			}
			if (!standorte.contains(standort)) {
				standorte.add(standort);
			}
		}
	}

	/**
	 * Reads an ISO-8859-1 file with one entry per line. The fields are burnr; plz, optionally
	 * followed by -location; reference flag "1"; canton; and then one LA per remaining field.
	 */
	private void fromLegacy(File file) throws IOException {
		// Take area, version and year from the legacy file name
		if (file.getName().matches("Spitalliste.._[0-9.]+\\.dat")) {
			// For example, SpitallisteZH_2024.1.dat gives listversion 2024.1 and year 2024; names
			// that don't match keep the values passed to load.
			bereich = Bereich.Akutsomatik;
			listversion = file.getName().substring("SpitallisteZH_".length(),
					file.getName().length() - ".dat".length());
			year = Integer.parseInt(listversion.substring(0, 4));
		}

		try (BufferedReader reader = new BufferedReader(
			new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1))) {

			String line = reader.readLine();
			while (line != null) {
				line = line.trim();
				if (line.isEmpty()) {
					line = reader.readLine();
					continue;
				}
				String[] tok = line.split(";");

				String spital = tok[0];
				String standort = tok[1];
				String location = "";
				// Only the parts before and after the first hyphen are used, so 8000-Nord gives
				// plz 8000 and location Nord.
				if (standort.indexOf('-') != -1) {
					String[] lm = standort.split("-");
					standort = lm[0];
					location = lm[1];
				}

				boolean reference = (tok[2].equals("1"));
				String canton = tok[3];

				List<LA> lalist = new ArrayList<>();

				boolean bpeFound = false;
				for (String e : Arrays.asList(tok).subList(4, tok.length)) {
					LA la = null;
					// A field may carry MMDD dates after hyphens: with year 2024, X-0103-3006 runs
					// from 01.03.2024 to 30.06.2024. A part that is not exactly four characters,
					// like the empty one in X--3006, leaves the date set by new LA(e, year).
					if (e.indexOf('-') != -1) {
						String[] se = e.split("-");
						e = se[0];
						la = new LA(e, year);
						if (se.length > 1) {
							String validFrom = se[1];
							if (validFrom.length() == 4) {
								validFrom = validFrom.substring(0, 2) + "." + validFrom.substring(2) + "." + year;
								la.validFrom = parseDateBegin(validFrom);
							}
						}
						if (se.length > 2) {
							String validTo = se[2];
							if (validTo.length() == 4) {
								validTo = validTo.substring(0, 2) + "." + validTo.substring(2) + "." + year;
								la.validTo = parseDateEnd(validTo);
							}
						}
					} else {
						la = new LA(e, year);
					}
					lalist.add(la);
					if (e.equals("BPE")) {
						bpeFound = true;
					}
				}

				// Here the full key is stored before the fallback key, the reverse of fromJSON,
				// but both keys share one list object, so the stored result is the same.
				String key = key(spital, standort, location, canton, reference);
				if (!las.containsKey(key)) {
					if (!bpeFound && bereich == Bereich.Akutsomatik) {
						lalist.add(new LA("BPN", year));
					}
					las.put(key, lalist);
				}

				String altKey = key(spital, "", "", canton, reference);
				if (!altKey.equals(key)) {
					// add entry for default location
					if (!las.containsKey(altKey)) {
						las.put(altKey, lalist);
					} else {
						las.put(altKey, Collections.emptyList());
					}
				}

				if (!spitaeler.contains(spital)) {
					spitaeler.add(spital);
				}
				if (location.isEmpty()) {
					if (!standorte.contains(spital + "_" + standort)) {
						standorte.add(spital + "_" + standort);
					}
				} else {
					if (!standorte.contains(spital + "_" + standort + "-" + location)) {
						standorte.add(spital + "_" + standort + "-" + location);
					}
				}
				line = reader.readLine();
			}
		}
	}

	/**
	 * Shorthand for a site with an empty location.
	 */
	public ListState getStatus(String spital, String plz, String canton) {
		return getStatus(spital, plz, "", canton);
	}

	/**
	 * Checks only the exact site. It tries a local list in the given canton with reference 0, then
	 * a reference list of any canton for the same burnr, plz and location, and never falls back to
	 * keys without plz.
	 */
	public ListState getStatus(String spital, String plz, String location, String canton) {
		if (las.containsKey(key(spital, plz, location, canton, false))) {
			return ListState.LOCAL_LIST_EXISTS;
		} else if (las.containsKey(referenz_key(spital, plz, location))) {
			return ListState.REFERENCE_LIST_EXISTS;
		} else {
			return ListState.NO_LIST_EXISTS;
		}
	}

	/*
	 * Lookup hierarchy: local list with location, reflist with location, local list without location,
	 * reflist without location, local list without plz, reflist without plz
	 */
	public List<LA> getList(String spital, String plz, String location, String canton) {
		// Each step runs only while the previous key is missing. For example, a site stored only
		// as 123_8000__ZH_1 is found at the fourth step for plz 8000 and location Nord. Returns
		// las.get of the last key tried, which is null when no step matched and no entry has the
		// empty key.
		String key = key(spital, plz, location, canton, false);
		if (!las.containsKey(key)) {
			// at first try reference list with location
			key = referenz_key(spital, plz, location);
		}
		if (!las.containsKey(key)) {
			// then try local list without location
			key = key(spital, plz, "", canton, false);
		}
		if (!las.containsKey(key)) {
			// then try reference list without location
			key = referenz_key(spital, plz, "");
		}
		if (!las.containsKey(key)) {
			// then try local list without plz
			key = key(spital, "", "", canton, false);
		}
		if (!las.containsKey(key)) {
			// then try reference list without plz
			key = referenz_key(spital, "", "");
		}
		return las.get(key);
	}

	/*
	 * Lookup hierarchy (for each): Spital + Standort (+Location) + Kanton Spital + Standort (+Location) + Kanton is
	 * Ref Spital + Kanton (plz "") Spital + Kanton is Ref
	 */
	public boolean hasLA(String spital, String plz, String location, String canton, String splg, Date date) {
		// Same key chain as getList.
		String key = key(spital, plz, location, canton, false);
		if (!las.containsKey(key)) {
			key = referenz_key(spital, plz, location);
		}
		if (!las.containsKey(key)) {
			key = key(spital, plz, "", canton, false);
		}
		if (!las.containsKey(key)) {
			key = referenz_key(spital, plz, "");
		}
		if (!las.containsKey(key)) {
			key = key(spital, "", "", canton, false);
		}
		if (!las.containsKey(key)) {
			key = referenz_key(spital, "", "");
		}

		if (las.containsKey(key)) {
			List<LA> lalist = las.get(key);

			// look for concrete splg
			for (LA la : lalist) {
				// An exact SPLG match whose isValid(date) holds wins first.
				if (la.splg.equals(splg) && la.isValid(date)) {
					return true;
				}
			}

			// look for Punktliste
			if (splg.startsWith("BP") || splg.equals("NLG")) {
				// A query for NLG or any SPLG starting with BP is also satisfied by a BPN entry
				// whose isValid(date) holds.
				for (LA la : lalist) {
					if (la.splg.equals("BPN") && la.isValid(date)) {
						return true;
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public boolean hasLA(String spital, String plz, String location, String canton, String splg) {
		// The default date is 00:00 on 1 January of the list year.
		Date date = null;
		try {
			date = datefmtfull.parse("01.01." + year);
		} catch (ParseException e) {
			// never happens
		}
		return hasLA(spital, plz, location, canton, splg, date);
	}

	/**
	 * For example, burnr 123, plz 8000, an empty location, canton ZH and reference give
	 * 123_8000__ZH_1. The parts are joined unescaped, and referenz_key's split relies on none of
	 * them containing an underscore.
	 */
	private String key(String burnr, String plz, String location, String canton, boolean reference) {
		return burnr + "_" + plz + "_" + location + "_" + canton + "_" + (reference ? "1" : "0");
	}

	private String referenz_key(String burnr, String plz, String location) {
		// Scans in insertion order and returns the first reference key with this burnr, plz and
		// location in any canton. Returns the empty string, which key() never builds, when none
		// matches.
		for (String key : las.keySet()) {
			// 0=burnr, 1=PLZ, 2=location, 3=canton, 4=reference
			String[] oth = key.split("_");
			if (oth[0].equals(burnr) && oth[1].equals(plz) && oth[2].equals(location)
					&& oth[4].equals("1")) {
				return key;
			}
		}
		return "";
	}

	public void addLA(String key, String splg) {
		// Wraps splg as new LA(splg, year) with the list year.
		addLA(key, new LA(splg, year));
	}

	public void addLA(String key, LA la) {
		// Creates a mutable list for a new key. Fallback keys that the loaders set to
		// Collections.emptyList() are immutable, so adding to them throws
		// UnsupportedOperationException.
		if (!las.containsKey(key)) {
			las.put(key, new ArrayList<>());
		}
		las.get(key).add(la);
	}

	public List<LA> get(String listKey) {
		return las.get(listKey);
	}

	@Override
	public Iterator<String> iterator() {
		// Iterates keys in insertion order, including the fallback keys without plz and location.
		return las.keySet().iterator();
	}

}
