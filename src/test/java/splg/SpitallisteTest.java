package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LA lookups of hospital lists: legacy .dat files, widening of the key, validity dates, BPN.
 */
class SpitallisteTest {
	@TempDir
	Path tmp;

	static Date date(String d) throws Exception {
		return new SimpleDateFormat("dd.MM.yyyy").parse(d);
	}

	@Test
	void legacyListWithDatesAndWidening() throws Exception {
		File f = tmp.resolve("SpitallisteZH_2024.1.dat").toFile();
		Files.write(f.toPath(), ("10000001;8000-2;1;ZH;BP;HER1-0107-3112;BEW7\n"
				+ "\n"
				+ "10000001;8000;0;AG;BPE;GEF1-0101-3006\n").getBytes(StandardCharsets.ISO_8859_1));
		Spitalliste sl = Spitalliste.load(f, Bereich.Psychiatrie, 1999);
		assertEquals("2024.1", sl.listversion);
		assertEquals(Bereich.Akutsomatik, sl.bereich);

		// location 2 of the reference list; the LA of HER1 begins on 01.07.
		assertTrue(sl.hasLA("10000001", "8000", "2", "ZH", "HER1", date("01.07.2024")));
		assertFalse(sl.hasLA("10000001", "8000", "2", "ZH", "HER1", date("30.06.2024")));
		assertFalse(sl.hasLA("10000001", "8000", "2", "ZH", "HER1"));
		// an unknown location widens to the hospital without plz: the reference list
		assertEquals("[BP|01.01.2024-31.12.2024, HER1|01.07.2024-31.12.2024, BEW7|01.01.2024-31.12.2024, BPN|01.01.2024-31.12.2024]",
				sl.getList("10000001", "8000", "9", "ZH").toString());
		// the patient's canton finds its own list first, which has BPE and so no BPN
		assertEquals(ListState.LOCAL_LIST_EXISTS, sl.getStatus("10000001", "8000", "AG"));
		assertTrue(sl.hasLA("10000001", "8000", "", "AG", "BPE"));
		assertFalse(sl.hasLA("10000001", "8000", "", "AG", "BPX"));
		assertFalse(sl.hasLA("10000001", "8000", "", "AG", "GEF1", date("01.07.2024")));
		// the reference list has no BPE: its BPN grants every BP* and NLG
		assertTrue(sl.hasLA("10000001", "8000", "2", "ZH", "BPX"));
		assertTrue(sl.hasLA("10000001", "8000", "2", "ZH", "NLG"));
		assertFalse(sl.hasLA("10000001", "8000", "2", "ZH", "GEF1"));
		assertNull(sl.getList("10000009", "8000", "", "ZH"));
		assertEquals(ListState.NO_LIST_EXISTS, sl.getStatus("10000009", "8000", "ZH"));
	}
}
