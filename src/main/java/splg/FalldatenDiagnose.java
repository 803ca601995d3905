/*
 * One diagnosis of a case; Service defaults each missing field to "".
 */
package splg;

public class FalldatenDiagnose {
	public String code = "";
	public String seitigkeit = "";
	public String zusatz = "";
}
