/*
 * Writes a plain-text record of one grouping case. It starts with a # header of runtime and
 * version info and an optional # LA summary, then name-value lines for the setup files and the
 * Falldaten input, then the Result fields and log lines when given. printInfos writes to any
 * Writer, and getInfos renders the same into a string with the file arguments null. Value lines go
 * through println(out, name, value), which skips null or empty values, so only fields that are set
 * appear.
 */
package splg;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

public class Testcase {

	static String getInfos(Falldaten fd, Result res, String release, String kantons_override, Collection<String> sl,
			Collection<LA> las, Collection<String> log) throws IOException {
		// Renders into a StringWriter; an IOException yields an empty string instead of
		// propagating.
		try {
			StringWriter writer = new StringWriter();
			printInfos(writer, fd, res, release, kantons_override, null, null, null, null, sl, las, log);
			return writer.toString();
		} catch (IOException e) {
			return "";
		}
	}

	static void printInfos(Writer out, Falldaten fd, Result res, String release, String kantons_override, File licenseFile,
			File defFile, File slFile, Collection<String> slInfo, Collection<String> sl, Collection<LA> las,
			Collection<String> log)
			throws IOException {

		// Current timestamp
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Header
		println(out, "# SPLG Testcase");
		println(out, "# Timestamp   " + format.format(new Date()));
		println(out, "# Java        " + System.getProperty("java.version") + " " + System.getProperty("java.vendor"));
		println(out, "# OS          " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
		println(out, "# CPU         " + Runtime.getRuntime().availableProcessors() + " cores");
		// Integer division rounds down to whole MiB.
		println(out, "# Memory      " + Runtime.getRuntime().maxMemory() / 1024 / 1024 + " MiB");
		println(out, "# Grouper     " + Version.get());
		if (res != null) {
			println(out, "# Defversion  " + res.defversion);
			for (String list : res.spitallisten) {
				println(out, "# Spitalliste " + list);
			}
		}
		println(out);

		if (las != null) {
			// Builds a line such as "# LA 123,8000,Nord 2024: A,B" from the site and every LA
			// except BPN; the year comes from the first LA's validFrom.
			StringBuilder builder = new StringBuilder();
			builder.append(fd.burnr);
			// fd.plz is compared directly, so it must be non-null here, while standort may be
			// null.
			if (!fd.plz.equals("")) {
				builder.append(',');
				builder.append(fd.plz);
			}
			if (fd.standort != null && !fd.standort.equals("")) {
				builder.append(',');
				builder.append(fd.standort);
			}
			if (las.size() > 0) {
				LA la = las.iterator().next();
				String y = new SimpleDateFormat("yyyy").format(la.validFrom);
				builder.append(' ').append(y);
			}
			builder.append(": ");
			for (LA l : las) {
				if (l.splg.equals("BPN")) {
					continue;
				}
				builder.append(l.getShortString());
				builder.append(',');
			}
			// Drops the trailing comma. With no non-BPN LA it drops the space after the colon
			// instead, giving "123 2024:".
			builder.setLength(builder.length() - 1);
			println(out, "# LA " + builder);
			println(out);
		}

		if (licenseFile != null) {
			println(out, "licfile", licenseFile.toString());
		}
		if (defFile != null) {
			println(out, "deffile", defFile.toString());
		}
		if (slFile != null) {
			println(out, "slfile", slFile.toString());
		}
		println(out, "release", release);
		if (sl != null) {
			for (String x : sl) {
				println(out, "sl", x);
			}
		}
		if (kantons_override != null && !kantons_override.equals("")) {
			println(out, "kantonsoverride", kantons_override);
		}
		println(out);

		// Input
		println(out, "burnr", fd.burnr);
		println(out, "plz", fd.plz);
		println(out, "standort", fd.standort);
		println(out, "wohnkanton", fd.wohnkanton);
		println(out, "austritt", fd.austritt);
		println(out, "agey", fd.agey);
		println(out, "aged", fd.aged);
		println(out, "ssw", fd.ssw);
		println(out, "ggw", fd.ggw);
		println(out, "dmb", fd.dmb);
		println(out, "freiwilligkeit", fd.freiwilligkeit);
		if (!fd.diagnosen.isEmpty()) {
			println(out);
			for (FalldatenDiagnose d : fd.diagnosen) {
				// join drops trailing empty fields, so a diagnosis without seitigkeit and zusatz
				// prints only its code.
				println(out, String.format("diagnose %s", join(",", d.code, d.seitigkeit, d.zusatz)));
			}
		}
		if (!fd.behandlungen.isEmpty()) {
			println(out);
			for (FalldatenBehandlung d : fd.behandlungen) {
				println(out, String.format("behandlung %s", join(",", d.code, d.seitigkeit, d.beginn, d.ambExt)));
				if (d.operateure != null) {
					for (FalldatenOperateur o : d.operateure) {
						println(out, String.format("op %s", join(",", o.gln, o.funktion, o.zulassung)));
					}
				}
			}
		}
		if (!fd.bewegungen.isEmpty()) {
			println(out);
			for (FalldatenPatientenbewegung d : fd.bewegungen) {
				println(out, String.format("bewegung %s", join(",", d.beginn, d.ende, d.art, d.burnr)));
			}
		}

		// Output
		if (res != null) {
			// Puts the numeric SLST before its text, for example "3 Referenzliste des
			// Standortkantons".
			String slst = res.slst + " " + slstText(res.slst);
			println(out);
			println(out, "# Output:");
			println(out, "# SPLG:        " + res.splg);
			println(out, "# MFZS:        " + list(res.mfzs));
			println(out, "# MFZO:        " + list(res.mfzo));
			println(out, "# Operateure:  " + res.getMFZOString());
			println(out, "# LACTRL:      " + res.lactrl);
			println(out, "# Lactrlcodes: " + list(res.lactrlcodes));
			println(out, "# SLST:        " + slst);
			println(out, "# Errorcode:   " + res.getErrorCode());
		}

		if (log != null && !log.isEmpty()) {
			println(out);
			println(out, "# Log-Details");
			println(out, "# ===========");
			for (String x : log) {
				println(out, "# " + x);
			}
		}
	}

	private static String slstText(int sl) {
		// Codes other than 1, 2, 3 and 9 get an empty text.
		if (sl == 1) {
			return "Liste des Standortkantons";
		} else if (sl == 2) {
			return "Liste des Wohnkantons";
		} else if (sl == 3) {
			return "Referenzliste des Standortkantons";
		} else if (sl == 9) {
			return "Keine Liste gefunden";
		}
		return "";
	}

	private static String join(String separator, String... array) {
		// Appends each element with a comma and then strips all trailing commas. Empty fields in
		// the middle stay and trailing ones vanish, so A, "", B, "" gives A,,B; a null element is
		// appended as "null".
		StringBuilder b = new StringBuilder();
		for (String s : array) {
			b.append(s);
			b.append(",");
		}
		String r = b.toString();
		while (r.endsWith(",")) {
			r = r.substring(0, r.length() - 1);
		}
		return r;
	}

	private static String list(Collection<String> coll) {
		// The final trim removes the last space and any whitespace at the outer edges of the first
		// and last elements.
		StringBuilder b = new StringBuilder();
		for (String e : coll) {
			b.append(e);
			b.append(" ");
		}
		return b.toString().trim();
	}

	private static void println(Writer out, String name, String value) throws IOException {
		// Pads the name to 15 columns, then a space and the value; null or empty values write
		// nothing.
		if (value != null && !value.equals("")) {
			out.write(String.format("%-15s %s%n", name, value));
		}
	}

	private static void println(Writer out, String name) throws IOException {
		// Writes even an empty name, unlike the name-value form.
		out.write(String.format("%s%n", name));
	}

	private static void println(Writer out) throws IOException {
		out.write(String.format("%n"));
	}

}
