/*
 * One operator of a treatment, as Service reads it from a request.
 */
package splg;

public class FalldatenOperateur {
	public String gln = "";
	public String funktion = "";
	public String zulassung = "";
}
