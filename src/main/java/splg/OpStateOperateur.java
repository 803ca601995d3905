package splg;

/**
 * An operator of one SPLG in the MFZO calculation, with points and laterality factor.
 */
class OpStateOperateur {
	String gln;
	private String funktion;
	private String zulassung;
	private double punkte;
	private double faktor = 1.0;

	OpStateOperateur(String gln, String funktion, String zulassung) {
		this.gln = gln;
		this.funktion = funktion;
		this.zulassung = zulassung;
	}

	String getFunktion() {
		return funktion;
	}

	String getZulassung() {
		return zulassung;
	}

	double getPunkte() {
		return punkte;
	}

	void setPunkte(double punkte) {
		this.punkte = punkte;
	}

	double getFaktor() {
		return faktor;
	}

	void setSeitigkeitsFaktor(double faktor) {
		this.faktor = faktor;
	}
}
