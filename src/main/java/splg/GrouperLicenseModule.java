/*
 * Three grouper modules, each named Grouper_ plus a Bereich constant.
 */
package splg;

public enum GrouperLicenseModule {
	Grouper_Akutsomatik, Grouper_Rehabilitation, Grouper_Psychiatrie
}
