/*
 * Runs the command named by the first argument. "version" prints the version. "service" builds a
 * Service from three file paths plus optional host, port and backlog, then runs it. "test"
 * assembles one case from option tokens, which can be given directly or through included files,
 * then configures a Grouper, groups the case and writes a report through Testcase.printInfos.
 * "help" prints usage, and any other mode does nothing.
 */
package splg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Main {
	public static void main(String[] rawArgs) throws Exception {
		// With no arguments at all the usage text is printed.
		String mode = rawArgs.length>0 ? rawArgs[0] : "help";
		if (mode.equals("version")) {
			System.out.println(Version.get());
		} else if (mode.equals("service")) {
			// The three file arguments are required by position. The optional ones are applied
			// only when present and only in order, so a port can be given only after a hostname,
			// and a backlog only after both.
			Service s = new Service(new File(rawArgs[1]), new File(rawArgs[2]), new File(rawArgs[3]));
			if (rawArgs.length>4) s.setHostname(rawArgs[4]);
			if (rawArgs.length>5) s.setPort(Integer.parseInt(rawArgs[5]));
			if (rawArgs.length>6) s.setBacklog(Integer.parseInt(rawArgs[6]));
			s.run();
		} else if (mode.equals("test")) {
			test(rawArgs);
		} else if (mode.equals("help")) {
			help();
		}
	}
	private static void help() {
		System.out.println("splg-grouper.jar <cmd> [<arg> ...]");
		System.out.println("  version");
		System.out.println("    - Displays the version of the module");
		System.out.println("  service <licfile> <defdir/file> <sldir/file> [<hostname> <port> <backlog>]");
		System.out.println("    - Starts the REST interface of the grouper");
		System.out.println("  test [<options>, ...]");
		System.out.println("    - Runs the grouper with a test case");
		System.out.println("    <options>:");
		System.out.println("    input <filename>");
		System.out.println("    output <filename>");
		System.out.println("    licfile <filename>");
		System.out.println("    deffile <filename>");
		System.out.println("    slfile <filename>");
		System.out.println("    release <release>");
		System.out.println("    sl <burnr,plz,standort,referenz,kanton,jahr,splg:valid_from:valid_to,...>");
		System.out.println("    kantonsoverride <wert>");
		System.out.println("    with-log");	
		System.out.println("    burnr <wert>");	
		System.out.println("    plz <wert>");	
		System.out.println("    standort <wert>");	
		System.out.println("    wohnkanton <wert>");	
		System.out.println("    austritt <wert>");	
		System.out.println("    agey <wert>");	
		System.out.println("    aged <wert>");	
		System.out.println("    ssw <wert>");	
		System.out.println("    ggw <wert>");	
		System.out.println("    dmb <wert>");	
		System.out.println("    freiwilligkeit <wert>");	
		System.out.println("    diagnose <code,seitigkeit>");	
		System.out.println("    behandlung <code,seitigkeit,beginn,ambext>");
		System.out.println("    op <gln,funktion,zulassung>");	
		System.out.println("    bewegung <beginn,ende,art,burnr>");	
	}
	private static void readInput(String parent, String filename, ArrayList<String> args, Set<String> files) throws Exception {
		String canonical = new File(filename).getCanonicalPath();
		if (files.contains(canonical)) {
			System.err.println("ERR: input recursion found in "+parent+": "+filename+" included but was already included");
			System.exit(1);
		}
		files.add(canonical);
		if (!new File(canonical).exists()) {
			System.err.println("ERR: input file "+filename+" included in "+parent+" but file not found");
			System.exit(1);
		}
		for (String line : Files.readAllLines(new File(canonical).toPath(), StandardCharsets.UTF_8)) {
			// Blank lines and lines whose first non-space character is '#' add no tokens.
			if (line.trim().startsWith("#") || line.trim().isEmpty()) continue;
			// Declared per line, so an "input" that is the last token on a line includes nothing.
			// A line with leading whitespace yields an empty first token, which the option loop
			// later ignores.
			boolean readInputNext = false;
			for (String arg : line.split("[ \r\n\t]+")) {
				if (readInputNext) {
					readInputNext = false;
					readInput(filename, arg, args, files);
				} else if (arg.equals("input")) {
					readInputNext = true;
				} else {
					args.add(arg);
				}
			}
		}
	}
	private static void test(String[] rawArgs) throws Exception {
		File licfile = null;
		File deffile = null;
		File slfile = null;
		Grouper grouper = null;
		Falldaten fd = new Falldaten();

		ArrayList<String> sl_info = new ArrayList<String>();
		ArrayList<String> sl_spec = new ArrayList<String>();
		ArrayList<String> args = new ArrayList<String>();
		HashSet<String> files = new HashSet<String>();
		// First pass: expands "input" files in place, keeping token order. rawArgs[0] ("test")
		// also lands in args but matches no option.
		for (int i=0; i<rawArgs.length; i++) {
			if (rawArgs[i].equals("input")) {
				i++;
				readInput("<args>", rawArgs[i], args, files);
			} else {
				args.add(rawArgs[i]);
			}
		}
		String release = "";
		String kantonsoverride = "";
		boolean with_log = false;
		File outputfile = null;
		// Second pass: each option consumes the following token through ++i, and unknown tokens
		// are silently skipped. Order matters: licfile creates the grouper that deffile, slfile
		// and sl then act on, so it must come first. An sl entry uses whichever release was set
		// before it.
		for (int i=0; i<args.size(); i++) {
			String arg = args.get(i);
			if (arg.equals("output")) {
				outputfile = new File(args.get(++i));
			} else if (arg.equals("licfile")) {
				licfile = new File(args.get(++i));
				grouper = Grouper.create(licfile);
			} else if (arg.equals("deffile")) {
				deffile = new File(args.get(++i));
				grouper.setDeffile(deffile);
			} else if (arg.equals("slfile")) {
				slfile = new File(args.get(++i));
				grouper.setSlfile(slfile);
			} else if (arg.equals("kantonsoverride")) {
				kantonsoverride = args.get(++i);
				// "-" stands for an empty override, since an empty token cannot be written on the
				// command line.
				if (kantonsoverride.equals("-")) kantonsoverride = "";
			} else if (arg.equals("with-log")) {
				with_log = true;
			} else if (arg.equals("burnr")) {
				fd.burnr = args.get(++i);
			} else if (arg.equals("plz")) {
				fd.plz = args.get(++i);
			} else if (arg.equals("standort")) {
				fd.standort = args.get(++i);
			} else if (arg.equals("wohnkanton")) {
				fd.wohnkanton = args.get(++i);
			} else if (arg.equals("agey")) {
				fd.agey = args.get(++i);
			} else if (arg.equals("aged")) {
				fd.aged = args.get(++i);
			} else if (arg.equals("ggw")) {
				fd.ggw = args.get(++i);
			} else if (arg.equals("ssw")) {
				fd.ssw = args.get(++i);
			} else if (arg.equals("dmb")) {
				fd.dmb = args.get(++i);
			} else if (arg.equals("freiwilligkeit")) {
				fd.freiwilligkeit = args.get(++i);
			} else if (arg.equals("austritt")) {
				fd.austritt = args.get(++i);
			} else if (arg.equals("release")) {
				release = args.get(++i);
			} else if (arg.equals("diagnose")) {
				// Format is code[,seitigkeit[,zusatz]], and absent parts become empty strings.
				String[] tmp = args.get(++i).split(",");
				String code = tmp[0];
				String seiten = "";
				if (tmp.length>1) seiten = tmp[1];
				String zusatz = "";
				if (tmp.length>2) zusatz = tmp[2];
				addD(fd, code, seiten, zusatz);
			} else if (arg.equals("behandlung")) {
				// Format is code[,seitigkeit[,beginn[,ambext]]], and absent parts become empty
				// strings.
				String[] tmp = args.get(++i).split(",");
				String code = tmp[0];
				String seiten = "";
				if (tmp.length>1) seiten = tmp[1];
				String beginn = "";
				if (tmp.length>2) beginn = tmp[2];
				String ambext = "";
				if (tmp.length>3) ambext = tmp[3];
				addB(fd, code, seiten, beginn, ambext);
			} else if (arg.equals("op")) {
				// All three fields are required. The operator is attached to the most recently
				// added behandlung, so a behandlung must come before it.
				String[] tmp = args.get(++i).split(",");
				String gln = tmp[0];
				String funktion = tmp[1];
				String zulassung = tmp[2];
				addOp(fd, gln, funktion, zulassung);
			} else if (arg.equals("bewegung")) {
				// All four fields are required: beginn, ende, art, burnr.
				String[] tmp = args.get(++i).split(",");
				String beginn = tmp[0];
				String ende = tmp[1];
				String art = tmp[2];
				String bnr = tmp[3];
				addEpisode(fd, beginn, ende, art, bnr);
			} else if (arg.equals("sl")) {
				String sl_spec_line = args.get(++i);
				// The first six fields are fixed. Each further field is one entry of the form
				// splg[:from[:to]], where from and to are day-month parts combined with the year
				// field.
				String[] cfg = sl_spec_line.split(",");
				String burnr = cfg[0];
				String plz = cfg[1];
				String standort = cfg[2];
				String referenz = cfg[3];
				String kanton = cfg[4];
				String year = cfg[5];
				List<LA> las = new ArrayList<LA>();
				// Non-lenient parsing rejects impossible days, such as day 32, instead of rolling
				// them over into the next month.
				SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
				df.setLenient(false);
				for (int j=6; j<cfg.length; j++) {
					String[] tmp = cfg[j].split(":");
					String splg = tmp[0];
					String day_from;
					String day_to;
					// A missing or empty start means the first day of the year. Four characters
					// such as "0304" become "03.04.", and any other text gets a trailing dot if it
					// lacks one, so "3.4" becomes "3.4.". The year is then appended.
					if (tmp.length>1) {
						if (tmp[1].equals("")) {
							day_from = "01.01.";
						} else if (tmp[1].length()==4) {
							day_from = tmp[1].substring(0, 2)+"."+tmp[1].substring(2)+".";
						} else {
							day_from = tmp[1];
							if (!day_from.endsWith(".")) day_from += ".";
						}
					} else {
						day_from = "01.01.";
					}
					// The end is handled the same way, except that a missing or empty value means
					// the last day of the year.
					if (tmp.length>2) {
						if (tmp[2].equals("")) {
							day_to = "31.12.";
						} else if (tmp[2].length()==4) {
							day_to = tmp[2].substring(0, 2)+"."+tmp[2].substring(2)+".";
						} else {
							day_to = tmp[2];
							if (!day_to.endsWith(".")) day_to += ".";
						}
					} else {
						day_to = "31.12.";
					}
					String valid_from = day_from + year;
					String valid_to = day_to + year;
					try {
						Date von = df.parse(valid_from);
						Date bis = df.parse(valid_to);
						las.add(new LA(splg, von, bis));
					} catch (ParseException e) {
						System.err.println("ERR: invalid LA "+cfg[j]+" in SL "+sl_spec_line);
						System.exit(1);
					}
				}
				// Checked only after the entries have parsed, so a malformed entry is reported
				// before a missing license.
				if (grouper==null) {
					System.err.println("ERR: please provide the 'license' option before adding a custom spitalliste using the 'sl' option");
					System.exit(1);
				}
				// Only a referenz of exactly "1" counts as true.
				grouper.addSpitalliste(release, burnr, plz, standort, referenz.equals("1"), kanton, las);
				// Kept only so the report can echo what was configured.
				sl_info.add(release+","+burnr+","+plz+","+standort+","+referenz+","+kanton+": "+las);
				sl_spec.add(sl_spec_line);
			}
		}
		
		
		// These two only warn. Execution continues to the release and grouper checks.
		if (licfile==null) System.err.println("ERR: please provide the license using the 'licfile' option");
		if (deffile==null) System.err.println("ERR: please provide the Definition using the 'deffile' option");
		
		if (release.equals("")) {
			System.err.println("ERR: please select a release using the 'release' option");
			System.exit(1);
		}
		if (grouper==null) {
			System.err.println("ERR: grouper not initialized");
			System.exit(1);
		}
		// The cache is cleared before the release is chosen. An IllegalStateException from either
		// call ends the run with its message.
		try {
			grouper.clearCache();
			grouper.setRelease(release);
		} catch (IllegalStateException e) {
			System.err.println("ERR: "+e.getMessage());
			System.exit(1);
		}
		grouper.setKantonOverride(kantonsoverride);
		Result r = grouper.group(fd);
		// A non-empty override replaces the case's own canton, so the list lookup uses the same
		// canton the grouper was told to apply.
		String findwohnkanton = fd.wohnkanton;
		if (kantonsoverride!=null && !kantonsoverride.equals("")) {
			findwohnkanton = kantonsoverride;
		}
		List<LA> findspitalliste = grouper.las.getList(fd.burnr, fd.plz, fd.standort, findwohnkanton);
		// Without with-log the log is emptied, so the report shows no log entries.
		if (!with_log) grouper.log.clear();
		if (outputfile==null) {
			// This writer uses the platform default charset and is only flushed, leaving
			// System.out open. File output is UTF-8 and overwrites any existing file.
			OutputStreamWriter w = new OutputStreamWriter(System.out);
			Testcase.printInfos(w, fd, r, release, kantonsoverride, licfile, deffile, slfile, sl_info, sl_spec, findspitalliste, grouper.log);
			w.flush();
		} else {
			try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(outputfile, false),  StandardCharsets.UTF_8)) {
				Testcase.printInfos(w, fd, r, release, kantonsoverride, licfile, deffile, slfile, sl_info, sl_spec, findspitalliste, grouper.log);
			}
		}
	}
	private static void addD(Falldaten fd, String code, String seiten, String zusatz) {
		FalldatenDiagnose d = new FalldatenDiagnose();
		d.code = code;
		d.seitigkeit = seiten;
		d.zusatz = zusatz;
		fd.diagnosen.add(d);
	}
	private static void addB(Falldaten fd, String code, String seiten, String beginn, String ambext) {
		FalldatenBehandlung b = new FalldatenBehandlung();
		b.code = code;
		b.seitigkeit = seiten;
		b.beginn = beginn;
		b.ambExt = ambext;
		fd.behandlungen.add(b);
	}
	private static void addOp(Falldaten fd, String gln, String funktion, String zulassung) {
		// Throws if no behandlung has been added yet, because it reads the last element of the
		// list.
		FalldatenBehandlung b = fd.behandlungen.get(fd.behandlungen.size()-1);
		if (b.operateure==null) b.operateure = new ArrayList<FalldatenOperateur>();
		FalldatenOperateur op = new FalldatenOperateur();
		op.gln = gln;
		op.funktion = funktion;
		op.zulassung = zulassung;
		b.operateure.add(op);
	}
	private static void addEpisode(Falldaten fd, String beginn, String ende, String art, String burnr) {
		FalldatenPatientenbewegung pb = new FalldatenPatientenbewegung();
		pb.beginn = beginn;
		pb.ende = ende;
		pb.art = art;
		pb.burnr = burnr;
		fd.bewegungen.add(pb);
	}
}
