/*
 * Pairs a primary and a secondary operator for one SPLG; either may be null, and isEmpty holds
 * only when both are.
 */
package splg;

/**
 * The primary and secondary operator of one SPLG, with their functions (r1, r2) and approvals
 * (z1, z2).
 */
class OpState {
	OpStateOperateur primaryOp;
	OpStateOperateur secondaryOp;
	String r1;
	String r2;
	boolean z1;
	boolean z2;

	OpState(OpStateOperateur primaryOp, OpStateOperateur secondaryOp) {
		this.primaryOp = primaryOp;
		this.secondaryOp = secondaryOp;
	}

	boolean isEmpty() {
		return primaryOp == null && secondaryOp == null;
	}

	boolean has1() {
		return primaryOp != null;
	}

	boolean has2() {
		return secondaryOp != null;
	}

	/**
	 * Call only after has1(); with no primary operator this throws NullPointerException, as gln2
	 * does without has2().
	 */
	String gln1() {
		return primaryOp.gln;
	}

	String gln2() {
		return secondaryOp.gln;
	}

	boolean hasfkt1(String funktion) {
		return has1() && funktion.equals(primaryOp.getFunktion());
	}

	boolean hasfkt2(String funktion) {
		return has2() && funktion.equals(secondaryOp.getFunktion());
	}

	/**
	 * Swaps only the operators; r1, r2, z1 and z2 keep their slots.
	 */
	void switchOperateure() {
		OpStateOperateur op = primaryOp;
		primaryOp = secondaryOp;
		secondaryOp = op;
	}
}
