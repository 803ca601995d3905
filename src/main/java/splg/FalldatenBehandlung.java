package splg;

import java.util.List;

public class FalldatenBehandlung {
	public String code = "";
	public String seitigkeit = "";
	public String beginn = "";
	public String ambExt = "";
	/**
	 * Stays null until the first operator is added.
	 */
	public List<FalldatenOperateur> operateure;
}
