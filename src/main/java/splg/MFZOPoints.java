/*
 * The points credited to one gln for one lg value.
 */
package splg;

public class MFZOPoints {
	public String gln;
	public String lg;
	public double points;

	public MFZOPoints(String gln, String lg, double points) {
		this.gln = gln;
		this.lg = lg;
		this.points = points;
	}
}
