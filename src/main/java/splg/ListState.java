package splg;

/**
 * The code is the SLST number that the testcase prints.
 */
public enum ListState {
	LOCAL_LIST_EXISTS(2), REFERENCE_LIST_EXISTS(3), NO_LIST_EXISTS(9);

	private final int code;

	ListState(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
