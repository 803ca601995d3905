/*
 * Holds one case as plain strings and lists, filled from a request by Service or by
 * GrouperTest.fall, which sets these public String fields by name through reflection. Every string
 * starts empty, so a missing value reads as "" and never as null.
 */
package splg;

import java.util.ArrayList;
import java.util.List;

/**
 * One hospital case. Dates are written yyyyMMdd[HHmmss].
 */
public class Falldaten {
	public String fallid = "";
	public String burnr = "";
	public String plz = "";
	public String standort = "";
	public String wohnkanton = "";
	public String austritt = "";
	public String agey = "";
	public String aged = "";
	public String ssw = "";
	public String ggw = "";
	public String dmb = "";
	public String freiwilligkeit = "";
	public String zusatz = "";
	public List<FalldatenDiagnose> diagnosen = new ArrayList<FalldatenDiagnose>();
	public List<FalldatenBehandlung> behandlungen = new ArrayList<FalldatenBehandlung>();
	public List<FalldatenPatientenbewegung> bewegungen = new ArrayList<FalldatenPatientenbewegung>();
}
