package splg;

import java.util.ArrayList;
import java.util.List;

/**
 * A definition code met in a case, with what the case says about it.
 */
class GCode {
	Code code;
	boolean first;
	String laterality;
	boolean ambExt;
	int value;
	List<Operateur> operateure = new ArrayList<Operateur>();
}
