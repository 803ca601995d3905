/*
 * Runs the command-line entry point in a child JVM and checks its exit code, standard output and
 * standard error. run builds a java command against target/classes, so the classes must already be
 * compiled and the tests run from the project root. assertFails expects exit code 1 and a given
 * message on standard error. The cases cover usage, version output, licence refusal, argument
 * mistakes and nested input files with comments and recursion.
 */
package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs splg.Main in a child JVM, as users run it: Main ends with System.exit on errors.
 */
class MainTest {
	static final String RES = "src/test/resources/";

	@TempDir
	Path tmp;

	/** exit code, standard output and standard error of one run */
	static String[] run(String... args) throws IOException, InterruptedException {
		// The java binary under java.home makes the child use the same Java as the test; the
		// classpath is relative to the working directory.
		List<String> cmd = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", "target/classes", "splg.Main"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).start();
		// Both streams are read to their end before waitFor, so the exit code is taken after the
		// child has finished writing.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		// The exit code becomes a string so one array holds everything: index 0 is the exit code,
		// 1 standard output, 2 standard error.
		return new String[] { "" + p.waitFor(), out, err };
	}

	static void assertFails(String message, String... args) throws Exception {
		String[] r = run(args);
		// Standard error serves as the failure message, so a wrong exit code shows what the child
		// reported.
		assertEquals("1", r[0], r[2]);
		assertTrue(r[2].contains(message), r[2]);
	}

	@Test
	void helpPrintsUsage() throws Exception {
		// Running with no arguments and running "help" must both print usage and exit with 0.
		for (String[] args : new String[][] { {}, { "help" } }) {
			String[] r = run(args);
			assertEquals("0", r[0]);
			assertTrue(r[1].startsWith("splg-grouper.jar <cmd> [<arg> ...]"), r[1]);
			assertTrue(r[1].contains("service <licfile> <defdir/file> <sldir/file>"), r[1]);
		}
	}

	@Test
	void versionPrintsPomVersion() throws Exception {
		String[] r = run("version");
		assertEquals(Version.get(), r[1].trim());
		// The version must be three dot-separated numbers x.y.z, and x must equal
		// Version.getMajor().
		assertTrue(r[1].trim().matches("\\d+\\.\\d+\\.\\d+"), r[1]);
		assertEquals(Integer.parseInt(r[1].split("\\.")[0]), Version.getMajor());
	}

	@Test
	void testCommandEndsInLicenceRefusal() throws Exception {
		// The example licence parses but fails its check, so a full test run ends with this
		// refusal.
		assertFails("ERR: License not valid for grouper " + Version.getMajor(), "test", "licfile", RES + "license_example.txt",
				"deffile", RES + "defs", "slfile", RES + "lists", "input", RES + "case.txt");
	}

	@Test
	void testCommandInputMistakes() throws Exception {
		String lic = RES + "license_example.txt";
		assertFails("ERR: please select a release using the 'release' option", "test", "licfile", lic);
		// Without licfile no exit code is asserted; both the missing-licence message and the later
		// uninitialized-grouper message must appear.
		String[] r = run("test", "release", "A_2024");
		assertTrue(r[2].contains("ERR: please provide the license using the 'licfile' option"), r[2]);
		assertTrue(r[2].contains("ERR: grouper not initialized"), r[2]);
		// A custom spital list given before any licence is refused.
		assertFails("ERR: please provide the 'license' option before adding a custom spitalliste", "test", "release", "A_2024",
				"sl", "10000003,8001,,1,ZH,2024,BEW7");
		// An LA entry with a colon suffix is rejected as invalid.
		assertFails("ERR: invalid LA BEW7:3102 in SL", "test", "licfile", lic, "release", "A_2024", "sl",
				"10000003,8001,,1,ZH,2024,BEW7:3102");
		// An unknown release prefix fails differently from a known prefix whose year has no
		// definition in the def directory.
		assertFails("ERR: Invalid release X_2024", "test", "licfile", lic, "deffile", RES + "defs", "release", "X_2024");
		assertFails("ERR: Invalid release A_2030, no def found", "test", "licfile", lic, "deffile", RES + "defs", "release",
				"A_2030");
	}

	@Test
	void inputFilesNestWithCommentsAndRefuseRecursionAndMissingFiles() throws Exception {
		Path outer = tmp.resolve("outer.txt");
		Path inner = tmp.resolve("inner.txt");
		// The release in the outer comment line would give a different error, so the expected
		// R_1999 error proves that comments, also indented ones, are skipped and the inner file's
		// options apply.
		Files.writeString(outer, "# only a comment: release X_2024\ninput " + inner + "\n");
		Files.writeString(inner, "  # nested\nrelease R_1999 licfile " + RES + "license_example.txt\n");
		assertFails("ERR: Invalid release R_1999, no def found", "test", "input", outer.toString());

		// The inner file now includes the outer one, closing a cycle; the message names the
		// including file, then the repeated one.
		Files.writeString(inner, "input " + outer + "\n");
		assertFails("ERR: input recursion found in " + inner + ": " + outer, "test", "input", outer.toString());
		// A missing file named on the command line is reported with <args> as the includer.
		assertFails("ERR: input file missing.txt included in <args> but file not found", "test", "input", "missing.txt");
	}
}
