package splg;

/**
 * Type "e" (error) or "w" (warning). Errors sort before warnings, then by number.
 */
public class ErrorCode implements Comparable<ErrorCode> {
	public String type;
	public int number;

	public ErrorCode(String type, int number) {
		this.type = type;
		this.number = number;
	}

	public String getCode() {
		return type + number;
	}

	@Override
	public int compareTo(ErrorCode o) {
		int c = type.compareTo(o.type);
		return c != 0 ? c : Integer.compare(number, o.number);
	}
}
