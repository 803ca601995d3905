/*
 * Tests Grouper end to end on the example definition and hospital list under an OpenLicense. Each
 * case is written in the test command's option syntax, turned into a Falldaten by fall and
 * grouped; the assertions pin the selected SPLG, the LGs, the quer list, LA control, list state,
 * operator points, error codes and the testcase text. One Grouper is reused within a test, so
 * state set on it, such as the canton override or an added list, carries into later calls. Some
 * tests edit the definition JSON by plain text replacement and load it through setConfig, without
 * folders or release.
 */
package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Grouping behind the licence check, on the example definition and hospital list.
 */
class GrouperTest {
	static final File DEFS = new File("src/test/resources/defs");
	static final File LISTS = new File("src/test/resources/lists");

	@TempDir
	Path tmp;

	/**
	 * setRelease comes last because it looks the definition up when called (customListWithLaDates
	 * shows it throwing once definitions are cleared), so the folders must be set first.
	 */
	static Grouper grouper() throws IOException {
		Grouper g = Grouper.create(new OpenLicense(), Configurator.create());
		g.setDefdir(DEFS);
		g.setSldir(LISTS);
		g.setRelease("A_2024");
		return g;
	}

	/** A case written as the test command's options, e.g. "burnr 1 diagnose I210 behandlung 3606,0". */
	static Falldaten fall(String spec) {
		Falldaten fd = new Falldaten();
		// Values cannot hold spaces, and an odd number of tokens throws
		// ArrayIndexOutOfBoundsException.
		String[] t = spec.split(" ");
		for (int i = 0; i < t.length; i += 2) {
			// Padding with four commas and split limit -1 keeps empty fields, so v has at least
			// five entries: "x" gives x and four empty strings, "815111,1" gives six entries, and
			// v[3] is always there.
			String[] v = (t[i + 1] + ",,,,").split(",", -1);
			switch (t[i]) {
			case "diagnose":
				FalldatenDiagnose d = new FalldatenDiagnose();
				d.code = v[0];
				d.seitigkeit = v[1];
				fd.diagnosen.add(d);
				break;
			case "behandlung":
				FalldatenBehandlung b = new FalldatenBehandlung();
				b.code = v[0];
				b.seitigkeit = v[1];
				b.beginn = v[2];
				b.ambExt = v[3];
				fd.behandlungen.add(b);
				break;
			case "op":
				// An op belongs to the latest behandlung; one before any behandlung throws
				// IndexOutOfBoundsException.
				b = fd.behandlungen.get(fd.behandlungen.size() - 1);
				if (b.operateure == null)
					b.operateure = new ArrayList<>();
				FalldatenOperateur o = new FalldatenOperateur();
				o.gln = v[0];
				o.funktion = v[1];
				o.zulassung = v[2];
				b.operateure.add(o);
				break;
			default:
				try {
					// Any other key names a public String field of Falldaten, e.g. agey; an
					// unknown name throws IllegalArgumentException carrying the key.
					Falldaten.class.getField(t[i]).set(fd, t[i + 1]);
				} catch (ReflectiveOperationException e) {
					throw new IllegalArgumentException(t[i]);
				}
			}
		}
		return fd;
	}

	/**
	 * Ends with a space so options can be appended directly.
	 */
	static final String ZH = "fallid 7 burnr 10000001 plz 8000 wohnkanton ZH agey 70 ";

	@Test
	void groupsTheExampleCase() throws Exception {
		Grouper g = grouper();
		// seitigkeit 0 with two approved operators gives 1.0 each: the 0.5 each of
		// mfzoPointsPerOperator, doubled as in its last case.
		Falldaten fd = fall(ZH + "austritt 20240815 diagnose I210 behandlung 815111,0,20240810 op 7601000000001,1,1 op 7601000000002,2,1");
		Result r = g.group(fd);
		assertEquals("HER1", r.splg);
		assertEquals(Arrays.asList("HER1", "BEW7"), r.lgs);
		assertEquals(Arrays.asList("BEW7"), r.mfzs);
		assertEquals(Arrays.asList("BEW7"), r.mfzo);
		assertEquals(0, r.lactrl);
		assertEquals(3, r.slst);
		assertEquals("0", r.getErrorCode());
		String tc = g.getTestcase(fd, r);
		assertTrue(tc.contains("# SPLG:        HER1"), tc);
		assertTrue(tc.contains("# Operateure:  [[BEW7*1.0]7601000000001,[BEW7*1.0]7601000000002,[BEW7]]"), tc);
		assertTrue(tc.contains("# LACTRL:      0"), tc);
		assertTrue(tc.contains("# SLST:        3 Referenzliste des Standortkantons"), tc);
		assertTrue(tc.contains("# LA 10000001,8000 2024: BP,BEW7,HER1|0107-3112"), tc);
		assertTrue(tc.contains("# Spitalliste spitalliste_A_2024_1_ZH.json"), tc);
		// The plain testcase has no log section; getTestcaseWithLog adds the rule trace.
		assertFalse(tc.contains("# Log-Details"), tc);
		assertTrue(g.getTestcaseWithLog(fd, r).contains("++ HER1 R1 groups-required=1 hd=true"));
		assertTrue(g.getDetailsLog().contains("020 HER1       selected"), "" + g.getDetailsLog());
	}

	@Test
	void splgSelection() throws Exception {
		Grouper g = grouper();
		// the lowest priority wins; GEF1 stays an LG
		Result r = g.group(fall(ZH + "behandlung 3950 behandlung 815111"));
		assertEquals("BEW7", r.splg);
		assertEquals(Arrays.asList("BEW7", "GEF1"), r.lgs);
		// a quer SPLG is listed apart and never selected
		r = g.group(fall(ZH + "behandlung 9346"));
		assertEquals("BP", r.splg);
		assertEquals(Arrays.asList("BP"), r.lgs);
		assertEquals(Arrays.asList("PAL"), r.quer);
		// nothing triggers: BP with w32
		r = g.group(fall(ZH + "diagnose Z000"));
		assertEquals("BP", r.splg);
		assertEquals("w32", r.getErrorCode());
		// an hd rule needs its code as main diagnosis
		assertEquals("BP", g.group(fall(ZH + "diagnose Z000 diagnose I210")).splg);
		// NEO1 needs both groups (ICD and AD weight) and a newborn
		String neo = "burnr 10000001 plz 8000 wohnkanton ZH diagnose P073 ggw 1000 agey 0 aged ";
		// The string ends in "aged ", so each call supplies the days.
		assertEquals("NEO1", g.group(fall(neo + "3")).splg);
		assertEquals("BP", g.group(fall(neo + "40")).splg);
		// 1000 falls inside AD_GGW<1250, but 1250 equals its max_value, which the half-open range
		// leaves out, so the AD group fails and BP remains.
		assertEquals("BP", g.group(fall(neo.replace("ggw 1000", "ggw 1250") + "3")).splg);
	}

	@Test
	void lgsAreListedOnceByDisplayAndExcludedBySelection() throws Exception {
		String json = Files.readString(new File(DEFS, "splg_A_2024_1.json").toPath());
		Spitalliste sl = Spitalliste.load(new File(LISTS, "spitalliste_A_2024_1_ZH.json"), Bereich.Akutsomatik, 2024);
		Grouper g = Grouper.create(new OpenLicense(), Configurator.create());
		String gef1 = "\"name\": \"GEF1\",";
		// Each variant goes right after GEF1's name and pairs with the expected LGs: a shared
		// display lists BEW7 once, excluding the selected BEW7 drops GEF1, and excluding the
		// unselected HER1 keeps both.
		for (String[] variant : new String[][] { { "\"display\": \"BEW7\",", "[BEW7]" }, { "\"excludes\": [\"BEW7\"],", "[BEW7]" },
				{ "\"excludes\": [\"HER1\"],", "[BEW7, GEF1]" } }) {
			// setConfig replaces definition and list on the same Grouper for each variant, without
			// a release.
			g.setConfig(Bereich.Akutsomatik, SplgDefinition.load(new StringReader(json.replace(gef1, gef1 + variant[0]))), sl);
			// The third argument only labels a failure with its variant.
			assertEquals(variant[1], g.group(fall(ZH + "behandlung 3950 behandlung 815111")).lgs.toString(), variant[0]);
		}
	}

	@Test
	void validityWindowIncludesTheDischargeDayWithItsHour() throws Exception {
		String json = Files.readString(new File(DEFS, "splg_A_2024_1.json").toPath());
		Grouper g = Grouper.create(new OpenLicense(), Configurator.create());
		// An empty Spitalliste is enough, as only lgs is checked.
		g.setConfig(Bereich.Akutsomatik, SplgDefinition.load(new StringReader(json.replace("\"name\": \"GEF1\",",
				"\"name\": \"GEF1\", \"valid_to\": \"0930\","))), new Spitalliste());
		String c = ZH + "behandlung 3950 austritt ";
		// valid_to 0930 still covers hour 23 of 30 September (2024093023) but not hour 00 of 1
		// October.
		assertEquals("[GEF1]", g.group(fall(c + "2024093023")).lgs.toString());
		assertEquals("[BP]", g.group(fall(c + "2024100100")).lgs.toString());
	}

	@Test
	void laControl() throws Exception {
		Grouper g = grouper();
		// LA for HER1 only from 01.07.
		Result r = g.group(fall(ZH + "austritt 20240615 diagnose I210"));
		assertEquals(30, r.lactrl);
		assertEquals("[I210]", r.lactrlcodes.toString());
		// no list for the hospital
		r = g.group(fall(ZH.replace("10000001", "10000009") + "behandlung 815111"));
		assertEquals(99, r.lactrl);
		assertEquals(9, r.slst);
		// HER1 without LA, but the code also triggers GEF1, which has one
		String be = "burnr 10000002 plz 3000 wohnkanton BE agey 70 ";
		r = g.group(fall(be + "behandlung 3606"));
		assertEquals("HER1", r.splg);
		assertEquals(10, r.lactrl);
		// only amb-ext codes trigger the SPLG without LA
		assertEquals(11, g.group(fall(be + "behandlung 815111,,,3")).lactrl);
		// selected SPLG with LA, another LG without
		r = g.group(fall(ZH + "behandlung 3950 behandlung 815111"));
		assertEquals(40, r.lactrl);
		assertEquals("[3950]", r.lactrlcodes.toString());
		// a quer SPLG without LA
		assertEquals(31, g.group(fall(ZH + "behandlung 815111 behandlung 9346")).lactrl);
		// a child without KINB/KINC
		r = g.group(fall(ZH.replace("agey 70", "agey 10") + "behandlung 815111"));
		assertEquals(50, r.lactrl);
		assertEquals("[age16]", r.lactrlcodes.toString());
	}

	@Test
	void kantonOverrideSelectsTheLocalList() throws Exception {
		Grouper g = grouper();
		Falldaten fd = fall(ZH + "behandlung 815111");
		// Without an override the ZH case gets 3; once set, the override stays on the Grouper for
		// the next call and gives 2.
		assertEquals(3, g.group(fd).slst);
		g.setKantonOverride("AG");
		Result r = g.group(fd);
		assertEquals(2, r.slst);
		String tc = g.getTestcase(fd, r);
		// The testcase echoes the override as an option.
		assertTrue(tc.contains("kantonsoverride AG"), tc);
		assertTrue(tc.contains("# SLST:        2 Liste des Wohnkantons"), tc);
	}

	@Test
	void mfzoPointsPerOperator() throws Exception {
		Grouper g = grouper();
		// seitigkeit 1; the last case turns it into 0 by replacing ",1 ", which occurs only here
		// because ZH has no commas.
		String hip = ZH + "behandlung 815111,1 ";
		// both approved: half a point each, function 1 first
		Result r = g.group(fall(hip + "op 7601000000002,2,1 op 7601000000001,1,1"));
		assertEquals("[[BEW7*0.5]7601000000001,[BEW7*0.5]7601000000002,[BEW7]]", r.getMFZOString());
		// only the first approved: one point for it
		r = g.group(fall(hip + "op 7601000000001,1,1 op 7601000000002,2,0"));
		assertEquals("[[BEW7*1.0]7601000000001,[BEW7*0.0]7601000000002,[BEW7]]", r.getMFZOString());
		// the same person twice counts once; bilateral doubles the points
		r = g.group(fall(hip.replace(",1 ", ",0 ") + "op 7601000000001,1,1 op 7601000000001,2,1"));
		assertEquals("[[BEW7*2.0]7601000000001,[BEW7]]", r.getMFZOString());
	}

	@Test
	void errorCodes() throws Exception {
		Grouper g = grouper();
		Result r = g.group(fall(ZH + "diagnose ,"));
		// An empty diagnosis code is an error and also sets lactrl to 99.
		assertEquals("e1001", r.getErrorCode());
		assertEquals(99, r.lactrl);
		// w11 age, w14 birth weight (read as the definition's GGW codes need it), w31 no diagnosis
		r = g.group(fall(ZH.replace("agey 70", "agey 300") + "behandlung 815111 ggw 10"));
		assertEquals("[w11, w14, w31]", codes(r));
		assertEquals("w11", r.getErrorCode());
		r.errorcode.add(new ErrorCode("e", 1001));
		// Added after the warnings yet reported, so getErrorCode follows ErrorCode order, not
		// insertion order.
		assertEquals("e1001", r.getErrorCode());
		// w10 for a nnb code, w12 for a newborn without days
		assertEquals("[w10, w12]", codes(g.group(fall(ZH.replace("agey 70", "agey 0") + "diagnose Z000 behandlung 815112"))));
	}

	/**
	 * The codes of r.errorcode in its iteration order.
	 */
	static String codes(Result r) {
		List<String> l = new ArrayList<>();
		for (ErrorCode e : r.errorcode)
			l.add(e.getCode());
		return l.toString();
	}

	@Test
	void customListWithLaDates() throws Exception {
		Grouper g = Grouper.create(new OpenLicense(), Configurator.create());
		g.setDefdir(DEFS);
		// SimpleDateFormat parses in the default time zone, so the LA dates are local midnights.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		// The testcase later echoes this list as its sl option, with the LA start written as 0107.
		g.addSpitalliste("A_2024", "10000003", "8001", "", true, "ZH",
				Arrays.asList(new LA("BEW7", df.parse("01.07.2024"), df.parse("31.12.2024"))));
		g.setRelease("A_2024");
		String c = "fallid 1 burnr 10000003 plz 8001 wohnkanton ZH agey 40 behandlung 815111 austritt ";
		// A discharge on 15 June precedes the LA start of 1 July and gives 30; 15 August gives 0.
		assertEquals(30, g.group(fall(c + "20240615")).lactrl);
		Falldaten fd = fall(c + "20240815");
		Result r = g.group(fd);
		assertEquals(0, r.lactrl);
		assertEquals(3, r.slst);
		assertTrue(g.getTestcase(fd, r).contains("sl              10000003,8001,,1,ZH,2024,BEW7:0107"));

		// The placeholders are filled from the case and release: burnr 10000003, plz 8001, fallid
		// 1 and A_2024 give 10000003_8001_1_A_2024.txt.
		g.writeTestcaseWithLog(fd, r, tmp + "/{burnr}_{plz}_{fallid}_{release}.txt");
		String written = Files.readString(tmp.resolve("10000003_8001_1_A_2024.txt"), StandardCharsets.UTF_8);
		assertTrue(written.contains("# SPLG:        BEW7") && written.contains("# Log-Details"), written);
		// standort is empty, so {burnr}{standort} gives just 10000003.txt.
		g.writeTestcase(fd, r, tmp + "/{burnr}{standort}.txt");
		assertFalse(Files.readString(tmp.resolve("10000003.txt")).contains("# Log-Details"));

		// With the lists and cache cleared, the same case gets lactrl 99 again.
		g.clearSpitallisten();
		g.clearCache();
		g.setRelease("A_2024");
		assertEquals(99, g.group(fd).lactrl);
		// Without definitions the same release is rejected.
		g.clearDefinitions();
		Exception e = assertThrows(IllegalStateException.class, () -> g.setRelease("A_2024"));
		assertEquals("Invalid release A_2024, no def found", e.getMessage());
	}
}
