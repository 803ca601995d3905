package splg;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * The module's version, as the build writes it into the resource version.txt.
 */
public class Version {
	public static String get() {
		try (InputStream in = Version.class.getResourceAsStream("version.txt")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The first number of the version, e.g. 1 for "1.0.0".
	 */
	public static int getMajor() {
		return Integer.parseInt(get().split("\\.")[0]);
	}
}
