package splg;

import java.io.StringReader;

/**
 * Test-only licence whose check does nothing, so that tests begin behind the licence check. It
 * carries no licence code.
 */
class OpenLicense extends GrouperLicense {
	OpenLicense() {
		super(new StringReader(""));
	}

	@Override
	public void check(int overall_version, Bereich bereich, SplgDefinition definition) {
	}
}
