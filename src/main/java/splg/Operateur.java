/*
 * An operator's gln, funktion and zulassung, as a GCode lists them.
 */
package splg;

class Operateur {
	String gln;
	String funktion;
	String zulassung;

	Operateur(String gln, String funktion, String zulassung) {
		this.gln = gln;
		this.funktion = funktion;
		this.zulassung = zulassung;
	}
}
