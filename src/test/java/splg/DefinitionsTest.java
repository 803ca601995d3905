/*
 * Tests how Configurator finds definitions and hospital lists in folders and zip files, and how
 * SplgDefinition and Spitalliste read them. Each case is built in a fresh temporary folder from
 * the two example resources: def rewrites the example definition under another version, and gzip
 * and zip pack it as .dat files or archive entries. The assertions fix the lookup rules: a release
 * such as A_2024 takes the newest numbered definition of that letter and year, a trailing _X picks
 * only suffixed files, and malformed JSON ends in IOException.
 */
package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Definitions and hospital lists found in folders and zips, and read from their files.
 */
class DefinitionsTest {
	static final Path DEF = Path.of("src/test/resources/defs/splg_A_2024_1.json");
	static final Path LIST = Path.of("src/test/resources/lists/spitalliste_A_2024_1_ZH.json");

	@TempDir
	Path tmp;

	/** the example definition under another defversion */
	static byte[] def(String defversion) throws IOException {
		// Replaces every occurrence of A_2024_1 in the text, so the defversion inside the file
		// changes along with any other mention.
		return Files.readString(DEF).replace("A_2024_1", defversion).getBytes(StandardCharsets.UTF_8);
	}

	static byte[] gzip(byte[] data) throws IOException {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		try (OutputStream z = new GZIPOutputStream(b)) {
			z.write(data);
		}
		return b.toByteArray();
	}

	/**
	 * Takes pairs of entry name and content and always writes tmp/data.zip, so a second call in
	 * one test replaces the first archive.
	 */
	File zip(String... namesAndData) throws IOException {
		File f = tmp.resolve("data.zip").toFile();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < namesAndData.length; i += 2) {
				z.putNextEntry(new ZipEntry(namesAndData[i]));
				// ISO-8859-1 maps each byte 0-255 to one char and back, so gzip bytes turned into
				// text by bytes() are written unchanged.
				z.write(namesAndData[i + 1].getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return f;
	}

	static String bytes(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	@Test
	void newestDefinitionInAFolderWins() throws Exception {
		Files.write(tmp.resolve("splg_A_2024_2.json"), def("A_2024_2"));
		// Version 10 must beat 2, so versions compare as numbers (as text "10" sorts before "2"),
		// and a gzipped .dat counts like a .json.
		Files.write(tmp.resolve("splg_A_2024_10.dat"), gzip(def("A_2024_10")));
		Files.write(tmp.resolve("splg_A_2024_11_X.json"), def("A_2024_11_X"));
		Files.write(tmp.resolve("splg_P_2024_12.json"), def("P_2024_12"));
		Configurator c = Configurator.create().withDefinitionsDir(tmp.toFile());
		assertEquals("A_2024_10", c.findDefinition("A_2024").get().defVersion);
		assertEquals("A_2024_11_X", c.findDefinition("A_2024_X").get().defVersion);
		// With no R definition the result is an empty Optional; a malformed year throws instead.
		assertFalse(c.findDefinition("R_2024").isPresent());
		assertThrows(IllegalStateException.class, () -> c.findDefinition("A_20x4"));
	}

	@Test
	void definitionsInAZip() throws Exception {
		File zip = zip("splg_A_2024_3.json", bytes(def("A_2024_3")), "splg_A_2024_4_X.dat", bytes(gzip(def("A_2024_4_X"))));
		Configurator c = Configurator.create().withDefinitionsDir(zip);
		assertEquals("A_2024_3", c.findDefinition("A_2024").get().defVersion);
		assertEquals("A_2024_4_X", c.findDefinition("A_2024_X").get().defVersion);

		Grouper g = Grouper.create(new OpenLicense(), Configurator.create());
		g.setDeffile(zip);
		// setDeffile with the zip finds nothing for 2025, and the message names the release.
		Exception e = assertThrows(IllegalStateException.class, () -> g.setRelease("A_2025"));
		assertEquals("Invalid release A_2025, no def found", e.getMessage());
	}

	@Test
	void definitionFilesNamesAndLabels() throws Exception {
		Path dat = tmp.resolve("def.dat");
		Files.write(dat, gzip(Files.readAllBytes(DEF)));
		// The plain and the gzipped file must load to the same year and SPLG names.
		for (File f : new File[] { DEF.toFile(), dat.toFile() }) {
			SplgDefinition d = SplgDefinition.load(f);
			assertEquals(2024, d.getYear());
			assertEquals(Arrays.asList("BP", "HER1", "GEF1", "BEW7", "NEO1", "PAL"), d.getSPLGNames());
		}
		SplgDefinition d = SplgDefinition.load(DEF.toFile());
		assertEquals(Arrays.asList("Bewegungsapparat chirurgisch", "Gefässe", "Herz", "Neugeborene", "Querschnittsbereiche"),
				d.getSPLBLabels("de"));
		assertEquals("Vaisseaux", d.getSPLBLabels("fr").get(1));
		SPLG neo = d.getSPLG("NEO1");
		assertEquals(2, neo.rules.get("R1").minGroupsRequired);
		// Code keys are catalog type, underscore and name; the back links lead from the code up to
		// its SPLG.
		Code ggw = neo.rules.get("R1").groups.get("W").codes.get("AD_GGW<1250");
		assertEquals(1250, ggw.max_value);
		assertTrue(ggw.group.rule.splg == neo);
	}

	@Test
	void malformedJsonFailsTheLoad() throws Exception {
		String json = Files.readString(DEF);
		// Truncated text, a doubled comma, a trailing brace and an array. The doubled comma needs
		// the resource to hold exactly "sort": 30, with that spacing; otherwise replace changes
		// nothing and the valid text fails assertThrows.
		for (String bad : new String[] { json.substring(0, json.length() / 2), json.replace("\"sort\": 30,", "\"sort\": 30,,"),
				json + "}", "[]" }) {
			Path f = tmp.resolve("bad.json");
			Files.writeString(f, bad);
			assertThrows(IOException.class, () -> SplgDefinition.load(f.toFile()), bad);
		}
		Path list = tmp.resolve("spitalliste_A_2024_1_bad.json");
		Files.writeString(list, "{\"id\": \"spitalliste\", \"lists\": [ {\"burnr\": \"1\" ");
		assertThrows(IOException.class, () -> Spitalliste.load(list.toFile(), Bereich.Akutsomatik, 2024));
	}

	@Test
	void hospitalListsInAFolderAndAZip() throws Exception {
		Configurator c = Configurator.create().withSpitallistenDir(LIST.getParent().toFile());
		Spitalliste sl = c.findSpitallisten("A_2024");
		assertEquals(Arrays.asList("spitalliste_A_2024_1_ZH.json"), sl.filenames);
		assertEquals(ListState.LOCAL_LIST_EXISTS, sl.getStatus("10000001", "8000", "AG"));
		assertTrue(c.findSpitallisten("A_2023").las.isEmpty());

		// The readme entry does not match the naming and is ignored; the ZH list's content is
		// stored under a BE file name.
		File zip = zip("readme.txt", "x", "spitalliste_A_2024_2_BE.json", Files.readString(LIST));
		sl = Configurator.create().withSpitallistenDir(zip).findSpitallisten("A_2024_BE");
		assertEquals(Arrays.asList("spitalliste_A_2024_2_BE.json"), sl.filenames);
		// listversion comes from the file content, the ZH example's, not from the file name.
		assertEquals("2024.1", sl.listversion);
		assertEquals(ListState.REFERENCE_LIST_EXISTS, sl.getStatus("10000002", "3000", "ZH"));
		assertEquals(ListState.NO_LIST_EXISTS, sl.getStatus("10000002", "3001", "ZH"));
		// a broken archive is left out; the folder after it still counts
		zip = zip("spitalliste_A_2024_2_BE.json", "{");
		// data.zip was overwritten just above with a single malformed entry.
		sl = Configurator.create().withSpitallistenDir(zip).withSpitallistenDir(LIST.getParent().toFile()).findSpitallisten("A_2024");
		assertEquals(Arrays.asList("spitalliste_A_2024_1_ZH.json"), sl.filenames);
	}
}
