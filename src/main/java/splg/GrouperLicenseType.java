package splg;

/**
 * An Entwicklerlizenz expires three months after its creation, a Vollizenz does not.
 */
public enum GrouperLicenseType {
	Entwicklerlizenz, Vollizenz
}
