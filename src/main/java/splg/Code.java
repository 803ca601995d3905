package splg;

import splg.json.JsonObject;

/**
 * An ICD, CHOP or AD code of a group. An AD code (Alter..., Tage..., SSW..., GGW..., DMB...,
 * Freiwilligkeit...) matches a case value in [min_value, max_value).
 */
public class Code {

	public CatalogType catalogType;

	public String name;

	/**
	 * Counts only for the LA control, not for the LGs.
	 */
	public boolean lc;

	public boolean mfzs;

	public boolean mfzo;

	public boolean nnb;

	public int min_alter;

	public int max_alter;

	public int min_value;

	public int max_value;

	Group group;

	static Code fromJSON(JsonObject json, Group group) {
		Code code = new Code();
		code.group = group;
		code.catalogType = CatalogType.valueOf(json.getString("catalog"));
		code.name = json.getString("name");
		code.lc = json.getBoolean("lc", false);
		code.mfzs = json.getBoolean("mfzs", false);
		code.mfzo = json.getBoolean("mfzo", false);
		code.nnb = json.getBoolean("nnb", false);
		code.min_alter = json.getInt("min_alter", -1);
		code.max_alter = json.getInt("max_alter", -1);
		code.min_value = json.getInt("min_value", 0);
		code.max_value = json.getInt("max_value", 0);
		return code;
	}
}
