/*
 * Checks that a licence file is found in a directory, read for its type and modules, and still
 * refused because its code does not match. The example file is copied under a mixed-case name
 * beside an unrelated text file, looked up through getLicFile, and the found file is then parsed
 * and run through every validity check.
 */
package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Licence files are read and refused when their code does not match; no key is made here.
 */
class LicenseTest {
	@TempDir
	Path tmp;

	@Test
	void licenceFileIsReadFoundAndRefused() throws Exception {
		Path example = Path.of("src/test/resources/license_example.txt");
		// The upper-case .TXT name and the readme.txt beside it show that the lookup picks the
		// licence-named file and skips other text files.
		Files.copy(example, tmp.resolve("License_Beispielspital.TXT"));
		Files.writeString(tmp.resolve("readme.txt"), "");
		File found = GrouperLicense.getLicFile(tmp.toFile());
		assertEquals("License_Beispielspital.TXT", found.getName());
		// A plain file instead of a directory yields null.
		assertNull(GrouperLicense.getLicFile(example.toFile()));

		GrouperLicense lic = new GrouperLicense(found);
		assertEquals(GrouperLicenseType.Vollizenz, lic.getType());
		assertEquals(Arrays.asList(GrouperLicenseModule.Grouper_Akutsomatik), lic.getModules());
		// Type and modules are read from the content, yet no validity check passes because the
		// code does not match.
		assertFalse(lic.isValid(1));
		assertFalse(lic.isModuleValid(GrouperLicenseModule.Grouper_Akutsomatik));
		// The definition is null, and the refusal message carries the current major version.
		Exception e = assertThrows(IllegalStateException.class, () -> lic.check(Version.getMajor(), Bereich.Akutsomatik, null));
		assertEquals("License not valid for grouper " + Version.getMajor(), e.getMessage());
		// an unreadable file has no code at all
		assertEquals("", new GrouperLicense(tmp.resolve("missing.txt").toFile()).getLicensecode());
	}
}
