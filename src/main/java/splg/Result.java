/*
 * Holds the outcome of grouping one case: its identifiers, the result lists, the error codes and
 * the point entries. It can render the point entries and the mfzo list as one bracketed string.
 */
package splg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Result {
	public String fallid;
	public String splg;
	public String splg_raw;
	public List<String> lgs = new ArrayList<String>();
	public List<String> quer = new ArrayList<String>();
	public List<String> mfzs = new ArrayList<String>();
	public List<String> mfzo = new ArrayList<String>();
	public List<MFZOPoints> points = new ArrayList<MFZOPoints>();
	public int slst;
	public int lactrl = 0;
	public Set<String> lactrlcodes = new TreeSet<String>();
	/**
	 * Kept sorted in ErrorCode's ordering, which fixes which code getErrorCode reports.
	 */
	public Set<ErrorCode> errorcode = new TreeSet<ErrorCode>();
	public String notes = "";
	public String zusatz = "";
	public String defversion = "";
	public List<String> spitallisten = new ArrayList<String>();
	public Result(String fallid, int slst) {
		this.fallid = fallid;
		this.slst = slst;
	}
	public String getErrorCode() {
		// Returns "0" when no error was recorded, otherwise the code of the first element in the
		// set's sorted order.
		return errorcode.isEmpty() ? "0" : errorcode.iterator().next().getCode();
	}
	public String getMFZOString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// Groups point entries by gln. The TreeMap sorts the groups by gln string, while entries
		// within a group keep insertion order.
		Map<String,List<LgPunkt>> lgpunktsum = new TreeMap<String,List<LgPunkt>>();
		for (MFZOPoints mfzop : points) {
			if (!lgpunktsum.containsKey(mfzop.gln)) {
				lgpunktsum.put(mfzop.gln, new ArrayList<LgPunkt>());
			}
			lgpunktsum.get(mfzop.gln).add(new LgPunkt(mfzop.lg, mfzop.points));
		}
		// For example, points (A, X, 2.0), (A, Y, 1.5) and mfzo [M1, M2] give
		// "[[X*2.0:Y*1.5]A,[M1:M2]]". With nothing recorded the result is "[[]]".
		for (String gln : lgpunktsum.keySet()) {
			sb.append("[");
			for (LgPunkt lg : lgpunktsum.get(gln)) {
				// Locale.ENGLISH forces a dot as the decimal separator, and %.1f rounds to one
				// decimal.
				sb.append(String.format(Locale.ENGLISH, "%s*%.1f:", lg.lg, lg.punkte));
			}
			// Removes the separator after the last entry of the group.
			if (sb.toString().endsWith(":")) sb.setLength(sb.length()-1);
			sb.append("]");
			sb.append(gln);
			sb.append(",");
		}
		
		sb.append("[");
		for (String tmp : mfzo) {
			sb.append(tmp).append(":");
		}
		// When mfzo is empty the builder ends with "[", so nothing is trimmed and an empty "[]" is
		// written.
		if (sb.toString().endsWith(":")) sb.setLength(sb.length()-1);
		sb.append("]");
		sb.append("]");
		return sb.toString();
	}
}
