/*
 * One patient movement of a case, read by Service from "bewegungen".
 */
package splg;

public class FalldatenPatientenbewegung {
	public String beginn = "";
	public String ende = "";
	public String art = "";
	public String burnr = "";
}
