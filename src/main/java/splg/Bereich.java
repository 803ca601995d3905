package splg;

/**
 * Keys use the name, file names and releases its first letter (A, P, R).
 */
public enum Bereich {
	Akutsomatik, Psychiatrie, Rehabilitation
}
