package splg;

/**
 * What the case says about one code: laterality, first position, amb-ext and up to two
 * operators.
 */
class CodeData {
	String laterality;
	boolean first;
	boolean ambExt;
	String op1;
	String funktion1;
	String zulassung1;
	String op2;
	String funktion2;
	String zulassung2;
}
