/*
 * Assigns one case (Falldaten) to an SPLG using its diagnoses, treatments and administrative
 * values, then checks the case against the hospital's Spitalliste and derives a control code
 * (lactrl). setRelease or setConfig must run first: they load an SplgDefinition and a Spitalliste,
 * which are cached per release string, and they index every definition code in codes and adcodes.
 * group() collects the case's codes into a rule, group and code tree, keeps the rules whose
 * conditions hold, and picks the SPLG by priority. It then adds MFZS, MFZO and operator points,
 * and finally evaluates lactrl through a chain of check methods that fill a reason map. Each step
 * writes to the shared log, which group() clears first, so calls on one instance must not overlap.
 */
package splg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Instances come only from the create factories. group() reads def and las, so it cannot run
 * before setRelease or setConfig has filled them.
 */
public class Grouper {

  /**
   * Checked against the major version, the Bereich and the definition on every setRelease,
   * setConfig and group call.
   */
  private GrouperLicense                lic;

  /**
   * Supplies definitions and Spitallisten. It also holds the custom list entries added through
   * addSpitalliste, which getCustomSls reads back from its sls map.
   */
  private Configurator                  configurator;

  /**
   * setRelease sets bereich and year from the release prefix and number, and each addSpitalliste
   * call overwrites them. group() and calculateLC branch on bereich.
   */
  private Bereich                       bereich;
  private int                           year;
  /**
   * Active definition. initCodesMap indexes it, its defVersion gates MFZO, and its getYear
   * supplies the year for SPLG validity windows in processCode.
   */
  private SplgDefinition                def;
  /**
   * Active Spitalliste. It is queried for list status and for hasLA lookups by burnr, plz,
   * standort, kanton and SPLG name.
   */
  Spitalliste                           las;

  /**
   * When non-empty, this value replaces the patient's wohnkanton in list lookups and test cases.
   * The constructor sets it to the empty string so the isEmpty and equals checks work before
   * setKantonOverride is called.
   */
  private String                        kantonOverride;
  /**
   * Kanton of the case being grouped. It is set at the start of group() and read by hasLA, isBPE
   * and calculateLC instead of the case's own field.
   */
  private String                        kanton;

  /**
   * Both caches are keyed by the full release string, so "A_2018" and "A_2018_x" are separate
   * entries. They are emptied only by the clear methods, so a directory change affects a cached
   * release only after clearing.
   */
  private Map<String, SplgDefinition>   defCache  = new HashMap<String, SplgDefinition>();
  private Map<String, Spitalliste>      slCache   = new HashMap<String, Spitalliste>();

  /**
   * Last string passed to setRelease. It is used in test-case file names and by getCustomSls,
   * which compares its first character. setConfig leaves it unchanged.
   */
  private String                        release;

  /**
   * Index of every definition Code, keyed by the CatalogType string, an underscore and the code
   * name. The list holds one entry per group the code appears in. Lookups elsewhere build keys
   * with literal "CHOP_" and "AD_" prefixes, so they depend on CatalogType printing as those
   * names.
   */
  private Map<String, List<Code>>       codes     = new TreeMap<String, List<Code>>();
  /**
   * AD codes keyed by name alone. When a name occurs in several groups, only the last one indexed
   * stays here while codes keeps all of them. The sorted keys drive every prefix loop over SSW,
   * GGW, DMB, Alter, Tage and Freiwilligkeit.
   */
  private Map<String, Code>             adcodes   = new TreeMap<String, Code>();

  /**
   * parseDate uses this to read the first eight characters of austritt. SimpleDateFormat keeps
   * mutable parsing state, which is another reason calls on one instance must not overlap.
   */
  private DateFormat                    datefmt   = new SimpleDateFormat("yyyyMMdd");

  /**
   * Detail log rebuilt by each group() call. getDetailsLog and the WithLog test-case methods read
   * it, and code in the same package can see it.
   */
  List<String>                          log       = new ArrayList<String>();

  /**
   * Builds a Grouper from a license file and the default Configurator. No release is loaded yet.
   */
  public static Grouper create(File license) throws IOException {
    return new Grouper(license);
  }

  /**
   * Package-level factory that accepts an already prepared license and Configurator, for example a
   * configurator filled with custom lists.
   */
  static Grouper create(GrouperLicense lic, Configurator configurator) throws IOException {
    return new Grouper(lic, configurator);
  }

  /**
   * Empties both release caches but leaves the Configurator untouched. The next setRelease for a
   * previously cached release therefore asks the Configurator again.
   */
  public void clearCache() {
    defCache.clear();
    slCache.clear();
  }

  /**
   * Drops cached definitions here and in the Configurator. The active def and the code index stay
   * in use until the next setRelease.
   */
  public void clearDefinitions() {
    defCache.clear();
    configurator.clearDefinitions();
  }

  /**
   * Drops cached lists here and in the Configurator. las keeps its current value until the next
   * setRelease.
   */
  public void clearSpitallisten() {
    slCache.clear();
    configurator.clearSpitallisten();
  }

  /**
   * Points the Configurator at another definitions directory. setRelease still returns the cached
   * definition for any release already seen until clearCache or clearDefinitions runs.
   */
  public void setDefdir(File deffile) {
    configurator.withDefinitionsDir(deffile);
  }

  /**
   * Points the Configurator at another Spitallisten directory. As with definitions, a cached list
   * for a known release is reused until it is cleared.
   */
  public void setSldir(File slfile) {
    configurator.withSpitallistenDir(slfile);
  }

  /**
   * Passes the file to the same withDefinitionsDir call that setDefdir uses.
   */
  public void setDeffile(File deffile) {
    configurator.withDefinitionsDir(deffile);
  }

  /**
   * Passes the file to the same withSpitallistenDir call that setSldir uses.
   */
  public void setSlfile(File slfile) {
    configurator.withSpitallistenDir(slfile);
  }

  /**
   * Registers a custom hospital list entry for the Bereich and year parsed from the release
   * string, e.g. "R_2021" gives Rehabilitation and 2021. A prefix other than A, P or R, or a
   * non-numeric year, raises IllegalStateException. The parsed values overwrite the bereich and
   * year fields, and the cached Spitalliste is not refreshed.
   */
  public void addSpitalliste(String r, String burnr, String plz, String standort, boolean referenz,
      String kanton, String... lalist) {
    // split("_") places the prefix in p[0] and the year in p[1]. Any further parts are ignored
    // here.
    String p[] = r.split("_");
    if (p[0].equals("A"))
      bereich = Bereich.Akutsomatik;
    else if (p[0].equals("P"))
      bereich = Bereich.Psychiatrie;
    else if (p[0].equals("R"))
      bereich = Bereich.Rehabilitation;
    else
      throw new IllegalStateException("Invalid release " + r);
    try {
      year = Integer.parseInt(p[1]);
    } catch (NumberFormatException e) {
      throw new IllegalStateException("Invalid release " + r);
    }
    // The list entries are stored in the Configurator. They reach grouping only after a
    // Spitalliste is loaded again.
    configurator.withSpitalliste(bereich, year, burnr, plz, standort, referenz, kanton, lalist);
  }

  /**
   * Same parsing and side effects as the varargs overload, but takes ready LA objects instead of
   * strings.
   */
  public void addSpitalliste(String r, String burnr, String plz, String standort, boolean referenz,
      String kanton, List<LA> lalist) {
    String p[] = r.split("_");
    if (p[0].equals("A"))
      bereich = Bereich.Akutsomatik;
    else if (p[0].equals("P"))
      bereich = Bereich.Psychiatrie;
    else if (p[0].equals("R"))
      bereich = Bereich.Rehabilitation;
    else
      throw new IllegalStateException("Invalid release " + r);
    try {
      year = Integer.parseInt(p[1]);
    } catch (NumberFormatException e) {
      throw new IllegalStateException("Invalid release " + r);
    }
    configurator.withSpitalliste(bereich, year, burnr, plz, standort, referenz, kanton, lalist);
  }

  /**
   * Takes effect for the next group() and test-case call. An empty string makes lookups use the
   * case's wohnkanton again.
   */
  public void setKantonOverride(String kanton) {
    kantonOverride = kanton;
  }

  /**
   * Loads what one release needs, in an order where each step uses the previous one. The release
   * string yields bereich, year and an optional suffix: "A_2018_x" gives Akutsomatik, 2018 and
   * "x", while "P_2020" gives an empty suffix. The definition and the list are then taken from the
   * cache or the Configurator, the code index is rebuilt from the new definition, and the license
   * is checked last.
   */
  public void setRelease(String r) throws IOException {
    release = r;
    String p[] = r.split("_");
    if (p[0].equals("A"))
      bereich = Bereich.Akutsomatik;
    else if (p[0].equals("P"))
      bereich = Bereich.Psychiatrie;
    else if (p[0].equals("R"))
      bereich = Bereich.Rehabilitation;
    else
      throw new IllegalStateException("Invalid release " + r);
    try {
      year = Integer.parseInt(p[1]);
    } catch (NumberFormatException e) {
      throw new IllegalStateException("Invalid release " + r);
    }
    // The suffix selects a variant definition and list for the same Bereich and year.
    String suffix = "";
    if (p.length > 2)
      suffix = p[2];
    // The cache key is the whole release string, so a variant suffix gets its own entry.
    if (defCache.containsKey(r))
      def = defCache.get(r);
    else
      try {
        // An absent definition surfaces as NoSuchElementException from get() and is turned into
        // IllegalStateException. The cache is written only when the lookup succeeds.
        def = configurator.findDefinition(bereich, year, suffix).get();
        defCache.put(r, def);
      } catch (NoSuchElementException e) {
        throw new IllegalStateException("Invalid release " + r + ", no def found");
      }
    if (slCache.containsKey(r)) {
      las = slCache.get(r);
    } else {
      try {
        // A missing list is reported the same way. On success it is cached under the full release
        // string.
        las = configurator.findSpitallisten(bereich, year, suffix);
        slCache.put(r, las);
      } catch (NoSuchElementException e) {
        throw new IllegalStateException("Invalid release " + r + ", cannot load sl");
      }
    }
    // Must follow the def assignment, because initCodesMap walks def and replaces both indexes.
    initCodesMap();
    // The fields have already changed when the check runs, so an exception here still leaves the
    // new release loaded.
    lic.check(Version.getMajor(), bereich, def);
  }

  /**
   * Installs a ready definition and list directly, skipping release parsing and the caches.
   * release and year keep their previous values, and the code index is rebuilt before the license
   * check.
   */
  public void setConfig(Bereich bereich, SplgDefinition def, Spitalliste las) {
    this.bereich = bereich;
    this.def = def;
    this.las = las;
    initCodesMap();
    lic.check(Version.getMajor(), bereich, def);
  }

  /**
   * Reads the license file and uses Configurator.create for the default configuration.
   */
  private Grouper(File license) throws IOException {
    this(new GrouperLicense(license), Configurator.create());
  }

  /**
   * kantonOverride starts empty, so grouping uses the patient's wohnkanton until an override is
   * set.
   */
  private Grouper(GrouperLicense lic, Configurator configurator) {
    this.lic = lic;
    this.configurator = configurator;
    kantonOverride = "";
  }

  /**
   * Rebuilds both indexes by walking every SPLG, rule, group and code of def. Clearing first
   * matters because the maps outlive releases; without it, codes from a previous definition would
   * still match.
   */
  private void initCodesMap() {
    codes.clear();
    adcodes.clear();
    for (SPLG s : def.getAllSPLGs()) {
      for (Rule r : s.rules.values())
        for (Group g : r.groups.values())
          for (Code c : g.codes.values()) {
            // Same key format that processCode and the getSPLGsForCode lookups build.
            String k = c.catalogType + "_" + c.name;
            if (!codes.containsKey(k))
              codes.put(k, new ArrayList<Code>());
            codes.get(k).add(c);
            // Only AD codes go into adcodes. A later Code with the same name replaces the earlier
            // one there.
            if (c.catalogType == CatalogType.AD)
              adcodes.put(c.name, c);
          }
    }
  }

  /**
   * Test case without a grouping result; Testcase.getInfos receives null.
   */
  public String getTestcase(Falldaten falldaten) {
    return getTestcase(falldaten, null);
  }

  /**
   * Resolves the LA list for the case's hospital, using the override kanton if one is set, and
   * hands everything to Testcase.getInfos. An IOException yields an empty string instead of
   * propagating.
   */
  public String getTestcase(Falldaten falldaten, Result result) {
    try {
      String wohnkanton = falldaten.wohnkanton;
      if (!kantonOverride.equals(""))
        wohnkanton = kantonOverride;
      List<LA> lalist = las.getList(falldaten.burnr, falldaten.plz, falldaten.standort, wohnkanton);
      return Testcase.getInfos(falldaten, result, release, kantonOverride, getCustomSls(), lalist, null);
    } catch (IOException e) {
      return "";
    }
  }

  /**
   * Same as getTestcase, but also passes the log of the last group() call. It therefore belongs
   * right after grouping the same case.
   */
  public String getTestcaseWithLog(Falldaten falldaten, Result result) {
    try {
      String wohnkanton = falldaten.wohnkanton;
      if (!kantonOverride.equals(""))
        wohnkanton = kantonOverride;
      List<LA> lalist = las.getList(falldaten.burnr, falldaten.plz, falldaten.standort, wohnkanton);
      return Testcase.getInfos(falldaten, result, release, kantonOverride, getCustomSls(), lalist, log);
    } catch (IOException e) {
      return "";
    }
  }

  /**
   * Serialises each custom list entry whose key shares the release's first character into one
   * comma-separated line. Key parts 2, 3, 4, 6, 5 and 1 are written in that order, then one item
   * per SPLG. A date suffix appears only when the range is not the whole year: 0103 to 3112 gives
   * ",X:0103", 0101 to 3006 gives ",X::3006", and a full year gives ",X".
   */
  private Collection<String> getCustomSls() {
    List<String> result = new ArrayList<String>();
    for (String k : configurator.sls.keySet()) {
      // Limit -1 keeps trailing empty fields, so a key ending in an underscore still provides the
      // indexed parts below.
      String[] parts = k.split("_", -1);
      StringBuilder customsl = new StringBuilder();
      // Only keys whose first character matches the release's first character are written, which
      // selects the lists of the active Bereich.
      if (k.charAt(0) != release.charAt(0))
        continue;
      customsl.append(parts[2] + ",");
      customsl.append(parts[3] + ",");
      customsl.append(parts[4] + ",");
      customsl.append(parts[6] + ",");
      customsl.append(parts[5] + ",");
      customsl.append(parts[1]);
      List<LA> las = configurator.sls.get(k);
      // Only day and month are formatted; the year is not part of the line.
      SimpleDateFormat datefmt = new SimpleDateFormat("ddMM");
      for (LA la : las) {
        // BPN entries are skipped and do not appear in the line.
        if (la.splg.equals("BPN"))
          continue;
        customsl.append("," + la.splg);
        String a = datefmt.format(la.validFrom);
        String b = datefmt.format(la.validTo);
        // A range covering the whole year (0101 to 3112) is written as the bare SPLG name with no
        // colon.
        if (a.equals("0101") && b.equals("3112"))
          continue;
        customsl.append(":");
        if (!a.equals("0101"))
          customsl.append(a);
        if (!b.equals("3112")) {
          customsl.append(":");
          customsl.append(b);
        }
      }
      result.add(customsl.toString());
    }
    return result;
  }

  /**
   * Writes the test case without a grouping result.
   */
  public void writeTestcase(Falldaten falldaten, String pattern) throws IOException {
    writeTestcase(falldaten, null, pattern);
  }

  /**
   * Builds the file name by filling the placeholders, e.g. "out/{fallid}_{release}.txt" with
   * fallid "7" and release "A_2018" gives "out/7_A_2018.txt". FileOutputStream overwrites an
   * existing file, and the content is UTF-8. If getTestcase hit an IOException, the file is left
   * empty.
   */
  public void writeTestcase(Falldaten falldaten, Result result, String pattern) throws IOException {
    String filename = pattern.replace("{burnr}", falldaten.burnr).replace("{plz}", falldaten.plz)
        .replace("{standort}", falldaten.standort).replace("{fallid}", falldaten.fallid).replace("{release}", release);
    try (OutputStreamWriter f = new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8)) {
      f.write(getTestcase(falldaten, result));
    }
  }

  /**
   * Same naming and writing as writeTestcase, but the content includes the log of the last group()
   * call.
   */
  public void writeTestcaseWithLog(Falldaten falldaten, Result result, String pattern) throws IOException {
    String filename = pattern.replace("{burnr}", falldaten.burnr).replace("{plz}", falldaten.plz)
        .replace("{standort}", falldaten.standort).replace("{fallid}", falldaten.fallid).replace("{release}", release);
    try (OutputStreamWriter f = new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8)) {
      f.write(getTestcaseWithLog(falldaten, result));
    }
  }

  /**
   * Returns a copy, so later group() calls do not change the list the caller holds.
   */
  public List<String> getDetailsLog() {
    return new ArrayList<String>(log);
  }

  /**
   * Groups one case into a new Result. The log is cleared and kanton set first because every later
   * step reads them. When the first diagnosis and the first treatment are both missing or empty,
   * grouping stops early with error 1001 and lactrl 99. Only the first entries are inspected, so
   * an empty first diagnosis followed by a non-empty one still continues. The four calculations
   * then run in a fixed order, because calculateLC reads result.splg, splg_raw and quer from
   * calculateLGs.
   */
  public Result group(Falldaten falldaten) {
    log.clear();
    kanton = getKanton(falldaten);
    lic.check(Version.getMajor(), bereich, def);
    // This status lookup uses burnr, plz and kanton only. calculateLC later runs its own
    // standort-aware lookup for slst.
    int listStatus = las.getStatus(falldaten.burnr, falldaten.plz, kanton).getCode();
    Result result = new Result(falldaten.fallid, listStatus);
    result.zusatz = falldaten.zusatz;
    result.defversion = def.defVersion;
    result.spitallisten.addAll(las.filenames);
    if (((falldaten.diagnosen.isEmpty() || falldaten.diagnosen.get(0).code.isEmpty())
        && (falldaten.behandlungen.isEmpty() || falldaten.behandlungen.get(0).code.isEmpty()))) {
      result.errorcode.add(new ErrorCode("e", 1001));
      result.lactrl = 99;
      // For the early exit, Akutsomatik falls back to BP and the other Bereiche to NONE.
      if (bereich == Bereich.Akutsomatik) {
        result.splg = "BP";
        result.splg_raw = "BP";
      } else {
        result.splg = "NONE";
        result.splg_raw = "NONE";
      }
      log.add("");
      log.add("99 No diagnoses and no treatments found");
      return result;
    }
    // Both ages are parsed once here, adding any warnings to result, and the values are passed to
    // all four calculations.
    int ageY = parseAgeY(falldaten, result);
    int ageD = parseAgeD(falldaten, result);
    calculateLGs(falldaten, ageY, ageD, result);
    calculateMFZS(falldaten, ageY, ageD, result);
    calculateMFZO(falldaten, ageY, ageD, result);
    calculateLC(falldaten, ageY, ageD, result);
    return result;
  }

  /**
   * Chooses the main SPLG and fills result.lgs and result.quer, ignoring codes marked lc. getLGs
   * returns triggered SPLGs in ascending priority number, so the first entry decides result.splg.
   * If that entry is unknown, quer or avs, the fallback BP (Akutsomatik) or NONE applies; the next
   * SPLG in line is not tried instead.
   */
  private void calculateLGs(Falldaten falldaten, int ageY, int ageD, Result result) {
    Map<String, GRule> selected = collectCodesGroupsRules(falldaten, result, new CodeFilter() {
      @Override
      public boolean skip(Code code) {
        return code.lc;
      }
    });
    // Warning 32 is added when no definition rule received any code of this case.
    if (selected.isEmpty())
      result.errorcode.add(new ErrorCode("w", 32));
    Map<String, GRule> triggered = getTriggeredRules(selected, ageY, ageD);
    visualizeRules("SPLG", selected.values(), triggered.values());
    // Reihenfolge beachten - ListAL bildet die Grundlage und kann durch
    // stopSPLG verkürzt werden
    ArrayList<String> lgs = new ArrayList<String>(getLGs(triggered));
    // No SPLG fired, so the Bereich-specific fallback applies.
    if (lgs.isEmpty()) {
      if (bereich == Bereich.Akutsomatik) {
        result.splg = "BP";
        result.splg_raw = "BP";
      } else {
        result.splg = "NONE";
        result.splg_raw = "NONE";
      }
    } else {
      // display is what the Result shows and what the excludes lists are compared with; name goes
      // to splg_raw for the code checks in calculateLC.
      SPLG selFromList = def.getSPLG(lgs.get(0));
      if (selFromList == null || selFromList.quer || selFromList.avs) {
        if (bereich == Bereich.Akutsomatik) {
          result.splg = "BP";
          result.splg_raw = "BP";
        } else {
          result.splg = "NONE";
          result.splg_raw = "NONE";
        }
      } else {
        result.splg = selFromList.display;
        result.splg_raw = selFromList.name;
      }
    }
    // result.lgs lists, in priority order, every ordinary SPLG whose excludes do not contain the
    // chosen display name. Display names are deduplicated.
    for (String lg : lgs) {
      SPLG splg = def.getSPLG(lg);
      if (splg == null)
        continue;
      if (splg.quer)
        continue;
      if (splg.avs)
        continue;
      if (splg.excludes.contains(result.splg))
        continue;
      if (!result.lgs.contains(splg.display))
        result.lgs.add(splg.display);
    }
    // The list is not left empty; BP is added even outside Akutsomatik.
    if (result.lgs.isEmpty())
      result.lgs.add("BP");
    // The second pass collects only quer SPLGs and again drops those that exclude the chosen SPLG.
    for (String lg : lgs) {
      SPLG splg = def.getSPLG(lg);
      if (splg == null)
        continue;
      if (!splg.quer)
        continue;
      if (splg.excludes.contains(result.splg))
        continue;
      if (!result.quer.contains(splg.display))
        result.quer.add(splg.display);
    }
    // Runs after result.splg and result.quer are final, because the selection log reports against
    // them.
    visualizeSPLGSelection(result, triggered.values());
  }

  /**
   * Lists SPLGs that fire on codes marked mfzs and whose definition has a positive mfz_spital.
   * Quer SPLGs and SPLGs unknown to def are ignored, and the order follows getLGs priority.
   */
  private void calculateMFZS(Falldaten falldaten, int ageY, int ageD, Result result) {
    Map<String, GRule> selected = collectCodesGroupsRules(falldaten, result, new CodeFilter() {
      @Override
      public boolean skip(Code code) {
        return !code.mfzs;
      }
    });
    Map<String, GRule> triggered = getTriggeredRules(selected, ageY, ageD);
    visualizeRules("MFZS", selected.values(), triggered.values());
    Iterator<String> i = getLGs(triggered).iterator();
    while (i.hasNext()) {
      String lg = i.next();
      SPLG splg = def.getSPLG(lg);
      if (splg == null)
        continue;
      if (splg.quer)
        continue;
      if (splg.mfz_spital > 0)
        result.mfzs.add(lg);
    }
  }

  /**
   * Runs only for definitions whose defVersion starts with "A" and compares at or above "A_2018"
   * as a string, plus the variant "A_2017_mfzo"; "A_2017" returns here, while "A_2019" continues.
   * For each SPLG that fires on mfzo codes, it adds the SPLG to mfzo when mfz_operateur is
   * positive. Independently of that, it scores up to two operators.
   */
  private void calculateMFZO(Falldaten falldaten, int ageY, int ageD, Result result) {
    if (!def.defVersion.startsWith("A"))
      return;
    if (def.defVersion.compareTo("A_2018") < 0 && !def.defVersion.equals("A_2017_mfzo"))
      return;
    Map<String, GRule> selected = collectCodesGroupsRules(falldaten, result, new CodeFilter() {
      @Override
      public boolean skip(Code code) {
        return !code.mfzo;
      }
    });
    Map<String, GRule> triggered = getTriggeredRules(selected, ageY, ageD);
    visualizeRules("MFZO", selected.values(), triggered.values());
    Iterator<String> i = getLGs(triggered).iterator();
    while (i.hasNext()) {
      String lg = i.next();
      SPLG splg = def.getSPLG(lg);
      if (splg != null && !splg.quer && splg.mfz_operateur > 0)
        result.mfzo.add(lg);
      // Laterality factor: 2.0 when some triggered rule of this SPLG has every group consolidate
      // to "0" (e.g. one code with 1 and one with 2), otherwise 1.0. Math.max keeps the larger
      // value across the rules.
      double seitigkeitsFaktor = 1.0;
      OpStateOperateur op1 = null;
      OpStateOperateur op2 = null;
      for (GRule r : triggered.values()) {
        if (!r.rule.splg.name.equals(lg))
          continue;
        boolean unilateral = true;
        for (GGroup g : r.groups.values()) {
          String consolidatedLaterality = "";
          for (GCode c : g.codes.values())
            consolidatedLaterality = consolidateLaterality(c.laterality, consolidatedLaterality);
          if (!consolidatedLaterality.equals("0"))
            unilateral = false;
        }
        seitigkeitsFaktor = Math.max(unilateral ? 2.0 : 1.0, seitigkeitsFaktor);
        // The first two operators with a non-empty GLN, taken across this SPLG's triggered rules
        // in map order, become op1 and op2. Any further operators are ignored.
        for (GGroup g : r.groups.values())
          for (GCode c : g.codes.values())
            for (Operateur o : c.operateure)
              if (o.gln != null && !o.gln.isEmpty()) {
                if (op1 == null)
                  op1 = new OpStateOperateur(o.gln, o.funktion, o.zulassung);
                else if (op2 == null)
                  op2 = new OpStateOperateur(o.gln, o.funktion, o.zulassung);
              }
      }
      if (op1 != null)
        op1.setSeitigkeitsFaktor(seitigkeitsFaktor);
      if (op2 != null)
        op2.setSeitigkeitsFaktor(seitigkeitsFaktor);
      OpState opstate = new OpState(op1, op2);
      // No operator with a GLN, so nothing is scored for this SPLG.
      if (opstate.isEmpty())
        continue;
      // The same GLN in both slots counts as a single operator.
      if (opstate.has2())
        if (opstate.gln2().equals(opstate.gln1()))
          opstate.secondaryOp = null;
      // If the first operator has funktion 2 and the second has funktion 1, they are swapped so
      // the one with funktion 1 is scored as primary.
      if (opstate.has1() && opstate.has2())
        if (opstate.hasfkt1("2") && opstate.hasfkt2("1"))
          opstate.switchOperateure();
      // Zulassung "1" sets z1 or z2 to true; any other value counts as false.
      if (opstate.has1()) {
        opstate.r1 = opstate.primaryOp.getFunktion();
        opstate.z1 = opstate.primaryOp.getZulassung().equals("1");
      }
      if (opstate.has2()) {
        opstate.r2 = opstate.secondaryOp.getFunktion();
        opstate.z2 = opstate.secondaryOp.getZulassung().equals("1");
      }
      // Points come from getPunkte1 and getPunkte2. A single operator with z1 true gets 1.0; two
      // operators with both flags true get 0.5 each; z1 false and z2 true gives 1.0 to each. Each
      // MFZOPoints stores the points times the operator's factor, which was set from
      // seitigkeitsFaktor above.
      if (opstate.has1() || opstate.has2()) {
        // With only a primary operator, the second flag is passed as false, so the primary gets
        // 1.0 when z1 is true and 0 otherwise.
        if (opstate.has1() && !opstate.has2()) {
          double punkte1 = getPunkte1(opstate.z1, false);
          opstate.primaryOp.setPunkte(punkte1);
        } else {
          double punkte1 = getPunkte1(opstate.z1, opstate.z2);
          double punkte2 = getPunkte2(opstate.z1, opstate.z2);
          opstate.primaryOp.setPunkte(punkte1);
          opstate.secondaryOp.setPunkte(punkte2);
        }
        if (opstate.has1())
          result.points.add(new MFZOPoints(opstate.gln1(), lg,
              opstate.primaryOp.getPunkte() * opstate.primaryOp.getFaktor()));
        if (opstate.has2())
          result.points.add(new MFZOPoints(opstate.gln2(), lg,
              opstate.secondaryOp.getPunkte() * opstate.secondaryOp.getFaktor()));
      }
    }
  }

  /**
   * Writes one block per collected rule: "++ " if it is among the triggered rules and "-- "
   * otherwise, followed by its flags, then each collected group and its codes, indented. Rules are
   * matched by SPLG and rule name, the same key that getTriggeredRules uses.
   */
  private void visualizeRules(String subsection, Collection<GRule> available, Collection<GRule> active) {
    log.add("");
    log.add(subsection + ":");
    log.add("");
    Set<String> x = new HashSet<String>();
    for (GRule r : active)
      x.add(r.rule.splg.name + "_" + r.rule.name);
    for (GRule r : available) {
      boolean rule_active = x.contains(r.rule.splg.name + "_" + r.rule.name);
      String ruleinfo = r.rule.splg.name + " " + r.rule.name + " groups-required=" + r.rule.minGroupsRequired + " hd="
          + r.rule.hd;
      // Open age bounds (-1) print as "*", so min 16 with no max gives " age=16-*".
      if (r.rule.splg.min_alter != -1 || r.rule.splg.max_alter != -1) {
        String min_alter = "*", max_alter = "*";
        if (r.rule.splg.min_alter != -1)
          min_alter = "" + r.rule.splg.min_alter;
        if (r.rule.splg.max_alter != -1)
          max_alter = "" + r.rule.splg.max_alter;
        ruleinfo += " age=" + min_alter + "-" + max_alter;
      }
      if (r.rule.splg.icd_only || r.rule.icd_only)
        ruleinfo += " icd_only";
      if (r.rule.needs_chop)
        ruleinfo += " needs_chop";
      if (r.rule.splg.quer)
        ruleinfo += " quer";
      // The marker shows whether the rule survived getTriggeredRules; the flags come from the
      // definition, not from the case.
      log.add((rule_active ? "++ " : "-- ") + ruleinfo);
      for (GGroup g : r.groups.values()) {
        String groupinfo = g.group.name + " codes-required=" + g.group.minCodesRequired;
        if (g.group.hdGroup)
          groupinfo += " hd-group";
        if (g.group.needsBilateral)
          groupinfo += " needs-bilateral";
        if (g.group.stop)
          groupinfo += " stop-group";
        if (g.group.stopIfHD)
          groupinfo += " stop-if-hd-group";
        log.add("   " + groupinfo);
        for (GCode c : g.codes.values()) {
          String codeinfo = c.code.catalogType + " " + c.code.name;
          if (c.code.nnb)
            codeinfo += " nnb";
          // A code age is printed as a range only when both bounds are set; a lone max without a
          // min is not printed.
          if (c.code.min_alter != -1) {
            if (c.code.max_alter != -1)
              codeinfo += " age(" + c.code.min_alter + "-" + c.code.max_alter + ")";
            else
              codeinfo += " age(" + c.code.min_alter + ")";
          }
          if (c.first)
            codeinfo += " is-first";
          if (c.ambExt)
            codeinfo += " is-amb-ext";
          if (c.laterality != null && !c.laterality.isEmpty())
            codeinfo += " laterality=" + c.laterality;
          // For AD codes, the value stored by processCode is printed, which helps explain why a
          // range matched.
          if (c.code.catalogType == CatalogType.AD)
            codeinfo += " value=" + c.value;
          // Operators without a GLN are left out of the line.
          for (Operateur op : c.operateure) {
            if (op.gln.isEmpty())
              continue;
            codeinfo += " op(" + op.gln + "," + op.funktion + ")";
          }
          log.add("       " + codeinfo);
        }
      }
    }
  }

  /**
   * Lists every SPLG with a triggered rule by ascending priority and states its outcome: selected,
   * excluded by the chosen SPLG, quer (possibly excluded by another entry in result.quer), or
   * plain. SPLGs with equal priority share one TreeMap slot, so only the last one is shown. With
   * no triggered rule, it logs that BP was selected.
   */
  private void visualizeSPLGSelection(Result result, Collection<GRule> active) {
    log.add("");
    log.add("Selection");
    Map<Integer, SPLG> x = new TreeMap<Integer, SPLG>();
    for (GRule r : active) {
      SPLG s = r.rule.splg;
      x.put(s.priority, s);
    }
    if (x.isEmpty())
      log.add("BP selected");
    else
      for (SPLG s : x.values()) {
        // Compared by display name, because result.splg holds display names.
        if (s.display.equals(result.splg))
          log.add(String.format("%03d %-10s %s", s.priority, s.display, "selected"));
        else if (s.excludes.contains(result.splg))
          log.add(String.format("%03d %-10s %s", s.priority, s.display,
              (s.quer ? "quer, " : "") + " excluded due to selected SPLG " + result.splg));
        else if (s.quer) {
          String excluding = null;
          for (String q : result.quer)
            if (s.excludes.contains(q)) {
              excluding = q;
              break;
            }
          if (excluding != null)
            log.add(String.format("%03d %-10s %s", s.priority, s.display, "quer excluded due to quer " + excluding));
          else
            log.add(String.format("%03d %-10s %s", s.priority, s.display, "quer"));
        } else
          log.add(String.format("%03d %-10s", s.priority, s.display));
      }
  }

  /**
   * Points for the primary operator from the two zulassung flags: 0 when neither is set, 1.0 when
   * exactly one is set, 0.5 when both are.
   */
  private double getPunkte1(boolean b1, boolean b2) {
    if (!b1 && !b2) {
      return 0.0;
    } else if (b1 && !b2) {
      return 1.0;
    } else if (!b1 && b2) {
      return 1.0;
    } else if (b1 && b2) {
      return 0.5;
    } else
      return 0.0;
  }

  /**
   * Points for the secondary operator: 1.0 only when it alone has zulassung, 0.5 when both do, and
   * 0 otherwise.
   */
  private double getPunkte2(boolean b1, boolean b2) {
    if (!b1 && !b2) {
      return 0.0;
    } else if (b1 && !b2) {
      return 0.0;
    } else if (!b1 && b2) {
      return 1.0;
    } else if (b1 && b2) {
      return 0.5;
    } else
      return 0.0;
  }

  /**
   * Accepts yyyyMMdd with an optional time tail, which is cut off, so a twelve-character value is
   * parsed from its first eight. A value that cannot be parsed falls back to the current date and
   * time.
   */
  private Date parseDate(String d) {
    try {
      if (d.length() > 8)
        d = d.substring(0, 8);
      return datefmt.parse(d);
    } catch (ParseException e) {
      return new Date();
    }
  }

  /**
   * True if the list grants the SPLG for the case's burnr, plz, standort and the kanton field.
   * With an austritt, the check is made for that date; without one, an undated lookup is used.
   * SPLGs starting with BP and NLG also pass when BPN is granted, which is checked without a date.
   */
  private boolean hasLA(Falldaten falldaten, String splg) {
    if (falldaten.austritt.isEmpty()) {
      if (las.hasLA(falldaten.burnr, falldaten.plz, falldaten.standort, kanton, splg))
        return true;
    } else {
      Date austritt = parseDate(falldaten.austritt);
      if (las.hasLA(falldaten.burnr, falldaten.plz, falldaten.standort, kanton, splg, austritt))
        return true;
    }
    if (splg.startsWith("BP") || splg.equals("NLG")) {
      if (las.hasLA(falldaten.burnr, falldaten.plz, falldaten.standort, kanton, "BPN"))
        return true;
    }
    return false;
  }

  /**
   * Names of the SPLGs whose non-stop groups contain the code. A code absent from the definition
   * gives an empty set. Stop groups are left out because they only block rules in
   * getTriggeredRules.
   */
  private Set<String> getSPLGsForCode(CatalogType catalogType, String code) {
    Set<String> result = new HashSet<String>();
    String k = catalogType + "_" + code;
    if (codes.containsKey(k))
      for (Code s : codes.get(k)) {
        if (s.group.stop)
          continue;
        result.add(s.group.rule.splg.name);
      }
    return result;
  }

  /**
   * Same lookup, keeping only quer SPLGs.
   */
  private Set<String> getSPLGsForCodeOnlyQuer(CatalogType catalogType, String code) {
    Set<String> result = new HashSet<String>();
    String k = catalogType + "_" + code;
    if (codes.containsKey(k))
      for (Code s : codes.get(k)) {
        if (s.group.stop)
          continue;
        if (!s.group.rule.splg.quer)
          continue;
        result.add(s.group.rule.splg.name);
      }
    return result;
  }

  /**
   * Same lookup, keeping only non-quer SPLGs. checkEpisodes uses it so quer SPLGs never cause
   * reason 43.
   */
  private Set<String> getSPLGsForCodeWithoutQuer(CatalogType catalogType, String code) {
    Set<String> result = new HashSet<String>();
    String k = catalogType + "_" + code;
    if (codes.containsKey(k))
      for (Code s : codes.get(k)) {
        if (s.group.stop)
          continue;
        if (s.group.rule.splg.quer)
          continue;
        result.add(s.group.rule.splg.name);
      }
    return result;
  }

  /**
   * Right-pads with the given character, e.g. fill("12", '0', 5) gives "12000". Input already at
   * or beyond the length is returned unchanged.
   */
  private String fill(String what, char with, int length) {
    while (what.length() < length)
      what += with;
    return what;
  }

  /**
   * Space-separated join used in log lines. An empty collection gives an empty string.
   */
  private String asString(Collection<String> s) {
    StringBuilder sb = new StringBuilder();
    for (String x : s) {
      sb.append(x);
      sb.append(" ");
    }
    return sb.toString().trim();
  }

  /**
   * For each movement of art "1" with a burnr, looks for case codes that map to a triggered
   * non-quer SPLG in lgs while none of their SPLGs is granted at that movement's burnr. The first
   * movement with such codes records reason 43 and ends the check. If no movement does, but some
   * code had a non-quer definition, reason 13 (la_present) or 12 is recorded without codes.
   */
  private void checkEpisodes(Falldaten falldaten, Result result, Collection<String> lgs, boolean la_present,
      Map<Integer, Set<String>> codereasons) {
    // A single movement at the case's own burnr means there is nothing to compare, so no 12, 13 or
    // 43 is recorded.
    if (falldaten.bewegungen.size() == 1 && falldaten.bewegungen.get(0).burnr.equals(falldaten.burnr))
      return;
    boolean at_least_one_definition = false;
    for (FalldatenPatientenbewegung b : falldaten.bewegungen) {
      if (!b.art.equals("1"))
        continue;
      if (b.burnr == null || b.burnr.equals(""))
        continue;
      // A minimal case with the movement's burnr and the case's plz, standort, austritt and
      // wohnkanton, so hasLA checks that hospital. hasLA reads the kanton field, not
      // fd.wohnkanton.
      Falldaten fd = new Falldaten();
      fd.burnr = b.burnr;
      fd.plz = falldaten.plz;
      fd.standort = falldaten.standort;
      fd.austritt = falldaten.austritt;
      fd.wohnkanton = falldaten.wohnkanton;
      // A new formatter per movement. Values shorter than 14 digits are zero-padded by fill, so a
      // date-only ende means the start of that day, and a procedure begun later that day counts as
      // after the end.
      DateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
      Set<String> result_codes = new TreeSet<String>();
      try {
        Date start = fmt.parse(fill(b.beginn, '0', 14));
        Date end = fmt.parse(fill(b.ende, '0', 14));
        Set<String> triggered_codes = new HashSet<String>();
        for (FalldatenBehandlung behandlung : falldaten.behandlungen) {
          Date proc_date = null;
          try {
            proc_date = fmt.parse(fill(behandlung.beginn, '0', 14));
          } catch (ParseException ignored) {
            // fall through
          }
          // Procedures with an unparseable begin, or outside start to end, are skipped. A
          // timestamp equal to either bound counts as inside.
          if (proc_date == null || proc_date.before(start) || proc_date.after(end))
            continue;
          Set<String> splgs_with_definition = getSPLGsForCodeWithoutQuer(CatalogType.CHOP, behandlung.code);
          if (splgs_with_definition.isEmpty())
            continue;
          // The flag is set before the lgs and hasLA filters, so a code that is relevant but fully
          // granted still leads to 12 or 13 later.
          at_least_one_definition = true;
          boolean in_lgs = false;
          for (String lg : splgs_with_definition)
            if (lgs.contains(lg)) {
              in_lgs = true;
              break;
            }
          if (!in_lgs)
            continue;
          // One granted SPLG among the code's SPLGs is enough to clear the code at this movement.
          boolean has_la_all_episodes = false;
          for (String lg : splgs_with_definition)
            if (hasLA(fd, lg)) {
              has_la_all_episodes = true;
              break;
            }
          if (has_la_all_episodes)
            continue;
          // reason found
          triggered_codes.add(behandlung.code);
          result_codes.add(b.beginn + "-" + b.ende + " @ " + b.burnr);
        }
        // Diagnoses are not filtered by movement dates, and they count only when they map to the
        // selected raw SPLG.
        for (FalldatenDiagnose diagnose : falldaten.diagnosen) {
          Set<String> splgs_with_definition = getSPLGsForCodeWithoutQuer(CatalogType.ICD, diagnose.code);
          if (splgs_with_definition.isEmpty())
            continue;
          at_least_one_definition = true;
          if (!splgs_with_definition.contains(result.splg_raw))
            continue;
          boolean in_lgs = false;
          for (String lg : splgs_with_definition)
            if (lgs.contains(lg)) {
              in_lgs = true;
              break;
            }
          if (!in_lgs)
            continue;
          boolean has_la_all_episodes = false;
          for (String lg : splgs_with_definition)
            if (hasLA(fd, lg)) {
              has_la_all_episodes = true;
              break;
            }
          if (has_la_all_episodes)
            continue;
          // reason found
          triggered_codes.add(diagnose.code);
          result_codes.add(b.beginn + "-" + b.ende + " @ " + b.burnr);
        }
        // AD values are checked per prefix against each definition Code of that name under the
        // selected raw SPLG, with the half-open test min_value <= value < max_value. The same
        // pattern repeats below for GGW, DMB, Alter, Tage and Freiwilligkeit.
        for (String k : adcodes.keySet()) {
          if (k.startsWith("SSW")) {
            if (!codes.containsKey("AD_" + k))
              continue;
            for (Code s : codes.get("AD_" + k)) {
              if (!s.group.rule.splg.name.equals(result.splg_raw))
                continue;
              // A missing SSW parses to -1, so it matches only a range whose min_value is -1 or
              // lower.
              int ssw = parseSSW(falldaten, result);
              if (s.min_value <= ssw && ssw < s.max_value) {
                Set<String> splgs_with_definition = getSPLGsForCodeWithoutQuer(CatalogType.AD, k);
                if (splgs_with_definition.isEmpty())
                  continue;
                at_least_one_definition = true;
                boolean in_lgs = false;
                for (String lg : splgs_with_definition)
                  if (lgs.contains(lg)) {
                    in_lgs = true;
                    break;
                  }
                if (!in_lgs)
                  continue;
                boolean has_la_all_episodes = false;
                for (String lg : splgs_with_definition)
                  if (hasLA(fd, lg)) {
                    has_la_all_episodes = true;
                    break;
                  }
                if (has_la_all_episodes)
                  continue;
                // reason found
                triggered_codes.add(k);
                result_codes.add(b.beginn + "-" + b.ende + " @ " + b.burnr);
              }
            }
          }
        }
        // Same test for GGW, where a missing weight also parses to -1.
        for (String k : adcodes.keySet()) {
          if (k.startsWith("GGW")) {
            if (!codes.containsKey("AD_" + k))
              continue;
            for (Code s : codes.get("AD_" + k)) {
              if (!s.group.rule.splg.name.equals(result.splg_raw))
                continue;
              int ggw = parseGGW(falldaten, result);
              if (s.min_value <= ggw && ggw < s.max_value) {
                Set<String> splgs_with_definition = getSPLGsForCodeWithoutQuer(CatalogType.AD, k);
                if (splgs_with_definition.isEmpty())
                  continue;
                at_least_one_definition = true;
                boolean in_lgs = false;
                for (String lg : splgs_with_definition)
                  if (lgs.contains(lg)) {
                    in_lgs = true;
                    break;
                  }
                if (!in_lgs)
                  continue;
                boolean has_la_all_episodes = false;
                for (String lg : splgs_with_definition)
                  if (hasLA(fd, lg)) {
                    has_la_all_episodes = true;
                    break;
                  }
                if (has_la_all_episodes)
                  continue;
                // reason found
                triggered_codes.add(k);
                result_codes.add(b.beginn + "-" + b.ende + " @ " + b.burnr);
              }
            }
          }
        }
        // Same test for DMB.
        for (String k : adcodes.keySet()) {
          if (k.startsWith("DMB")) {
            if (!codes.containsKey("AD_" + k))
              continue;
            for (Code s : codes.get("AD_" + k)) {
              if (!s.group.rule.splg.name.equals(result.splg_raw))
                continue;
              int dmb = parseDMB(falldaten, result);
              if (s.min_value <= dmb && dmb < s.max_value) {
                Set<String> splgs_with_definition = getSPLGsForCodeWithoutQuer(CatalogType.AD, k);
                if (splgs_with_definition.isEmpty())
                  continue;
                at_least_one_definition = true;
                boolean in_lgs = false;
                for (String lg : splgs_with_definition)
                  if (lgs.contains(lg)) {
                    in_lgs = true;
                    break;
                  }
                if (!in_lgs)
                  continue;
                boolean has_la_all_episodes = false;
                for (String lg : splgs_with_definition)
                  if (hasLA(fd, lg)) {
                    has_la_all_episodes = true;
                    break;
                  }
                if (has_la_all_episodes)
                  continue;
                // reason found
                triggered_codes.add(k);
                result_codes.add(b.beginn + "-" + b.ende + " @ " + b.burnr);
              }
            }
          }
        }
        // Same test for Alter, using the year age, which defaults to 50 when missing.
        for (String k : adcodes.keySet()) {
          if (k.startsWith("Alter")) {
            if (!codes.containsKey("AD_" + k))
              continue;
            for (Code s : codes.get("AD_" + k)) {
              if (!s.group.rule.splg.name.equals(result.splg_raw))
                continue;
              int alter = parseAgeY(falldaten, result);
              if (s.min_value <= alter && alter < s.max_value) {
                Set<String> splgs_with_definition = getSPLGsForCodeWithoutQuer(CatalogType.AD, k);
                if (splgs_with_definition.isEmpty())
                  continue;
                at_least_one_definition = true;
                boolean in_lgs = false;
                for (String lg : splgs_with_definition)
                  if (lgs.contains(lg)) {
                    in_lgs = true;
                    break;
                  }
                if (!in_lgs)
                  continue;
                boolean has_la_all_episodes = false;
                for (String lg : splgs_with_definition)
                  if (hasLA(fd, lg)) {
                    has_la_all_episodes = true;
                    break;
                  }
                if (has_la_all_episodes)
                  continue;
                // reason found
                triggered_codes.add(k);
                result_codes.add(b.beginn + "-" + b.ende + " @ " + b.burnr);
              }
            }
          }
        }
        // Same test for Tage, using the day age, which defaults to 0 when missing.
        for (String k : adcodes.keySet()) {
          if (k.startsWith("Tage")) {
            if (!codes.containsKey("AD_" + k))
              continue;
            for (Code s : codes.get("AD_" + k)) {
              if (!s.group.rule.splg.name.equals(result.splg_raw))
                continue;
              int tage = parseAgeD(falldaten, result);
              if (s.min_value <= tage && tage < s.max_value) {
                Set<String> splgs_with_definition = getSPLGsForCodeWithoutQuer(CatalogType.AD, k);
                if (splgs_with_definition.isEmpty())
                  continue;
                at_least_one_definition = true;
                boolean in_lgs = false;
                for (String lg : splgs_with_definition)
                  if (lgs.contains(lg)) {
                    in_lgs = true;
                    break;
                  }
                if (!in_lgs)
                  continue;
                boolean has_la_all_episodes = false;
                for (String lg : splgs_with_definition)
                  if (hasLA(fd, lg)) {
                    has_la_all_episodes = true;
                    break;
                  }
                if (has_la_all_episodes)
                  continue;
                // reason found
                triggered_codes.add(k);
                result_codes.add(b.beginn + "-" + b.ende + " @ " + b.burnr);
              }
            }
          }
        }
        // Same test for Freiwilligkeit, which has no range warning of its own.
        for (String k : adcodes.keySet()) {
          if (k.startsWith("Freiwilligkeit")) {
            if (!codes.containsKey("AD_" + k))
              continue;
            for (Code s : codes.get("AD_" + k)) {
              if (!s.group.rule.splg.name.equals(result.splg_raw))
                continue;
              int fwill = parseFreiwilligkeit(falldaten, result);
              if (s.min_value <= fwill && fwill < s.max_value) {
                Set<String> splgs_with_definition = getSPLGsForCodeWithoutQuer(CatalogType.AD, k);
                if (splgs_with_definition.isEmpty())
                  continue;
                at_least_one_definition = true;
                boolean in_lgs = false;
                for (String lg : splgs_with_definition)
                  if (lgs.contains(lg)) {
                    in_lgs = true;
                    break;
                  }
                if (!in_lgs)
                  continue;
                boolean has_la_all_episodes = false;
                for (String lg : splgs_with_definition)
                  if (hasLA(fd, lg)) {
                    has_la_all_episodes = true;
                    break;
                  }
                if (has_la_all_episodes)
                  continue;
                // reason found
                triggered_codes.add(k);
                result_codes.add(b.beginn + "-" + b.ende + " @ " + b.burnr);
              }
            }
          }
        }
        // No reason at this movement, so the next movement is tried.
        if (triggered_codes.isEmpty())
          continue;
        // Only the first offending movement is reported; its codes and period are the only ones
        // logged.
        codereasons.put(43, triggered_codes);
        log.add("43 Missing LA for episodes " + result_codes + " due to codes " + asString(codereasons.get(43)));
        return;
      } catch (ParseException e) {
        // fall through (no continue needed, loop continues anyway)
      }
    }
    // Reached only when no movement produced reason 43.
    if (at_least_one_definition) {
      if (la_present) {
        codereasons.put(13, Collections.emptySet());
        log.add("13 All episodes are OK");
      } else {
        codereasons.put(12, Collections.emptySet());
        log.add("12 All episodes are OK");
      }
    }
  }

  // collect the codes that trigger the selected SPLG without LA
  private void check30(Falldaten falldaten, Result result, Map<Integer, Set<String>> codereasons) {
    // Reason 30 is recorded only when getCodesForSPLG finds at least one code.
    Set<String> reasons = getCodesForSPLG(falldaten, result);
    if (!reasons.isEmpty()) {
      codereasons.put(30, reasons);
      log.add("30 No LA for " + result.splg + " due to codes " + asString(codereasons.get(30)));
    }
  }

  // check if code triggers an SPLG without LA, but alternative SPLG with LA
  // is possible
  private void check10AlternateSPLG(Falldaten falldaten, Result result, Map<Integer, Set<String>> codereasons) {
    // All-or-nothing: every code that maps to the raw SPLG must also map to another SPLG that
    // passes hasLA. The first code without such an alternative ends the method without recording
    // 10, even though earlier codes have already logged their alternatives. Example: CHOP codes X
    // and Y both map to the selected SPLG; X also maps to a granted SPLG but Y does not, so
    // nothing is recorded.
    TreeSet<String> reasons = new TreeSet<String>();
    for (FalldatenBehandlung b : falldaten.behandlungen) {
      Set<String> splgs = getSPLGsForCode(CatalogType.CHOP, b.code);
      if (!splgs.contains(result.splg_raw))
        continue;
      boolean foundAlternate = false;
      for (String lg : splgs)
        if (!lg.equals(result.splg_raw))
          if (hasLA(falldaten, lg)) {
            foundAlternate = true;
            log.add("10 Code " + b.code + " triggers SPLG " + result.splg + " without LA, but alternative SPLG " + lg
                + " found");
            break;
          }
      if (!foundAlternate)
        return;
      reasons.add(b.code);
    }
    // Diagnoses follow the same rule as treatments; a single diagnosis without an alternative also
    // ends the method.
    for (FalldatenDiagnose d : falldaten.diagnosen) {
      Set<String> splgs = getSPLGsForCode(CatalogType.ICD, d.code);
      if (!splgs.contains(result.splg_raw))
        continue;
      boolean foundAlternate = false;
      for (String lg : splgs)
        if (!lg.equals(result.splg_raw))
          if (hasLA(falldaten, lg)) {
            foundAlternate = true;
            log.add("10 Code " + d.code + " triggers SPLG " + result.splg + " without LA, but alternative SPLG " + lg
                + " found");
            break;
          }
      if (!foundAlternate)
        return;
      reasons.add(d.code);
    }
    // For AD values, only definition Codes of the raw SPLG whose range holds the case value take
    // part, and the same all-or-nothing return applies.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("SSW")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(result.splg_raw))
            continue;
          int ssw = parseSSW(falldaten, result);
          if (s.min_value <= ssw && ssw < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (!splgs.contains(result.splg_raw))
              continue;
            boolean foundAlternate = false;
            for (String lg : splgs)
              if (!lg.equals(result.splg_raw))
                if (hasLA(falldaten, lg)) {
                  foundAlternate = true;
                  log.add("10 Code " + k + " triggers SPLG " + result.splg
                      + " without LA, but alternative SPLG " + lg + " found");
                  break;
                }
            if (!foundAlternate)
              return;
            reasons.add(s.name);
          }
        }
      }
    }
    // Same all-or-nothing check for GGW.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("GGW")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(result.splg_raw))
            continue;
          int ggw = parseGGW(falldaten, result);
          if (s.min_value <= ggw && ggw < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (!splgs.contains(result.splg_raw))
              continue;
            boolean foundAlternate = false;
            for (String lg : splgs)
              if (!lg.equals(result.splg_raw))
                if (hasLA(falldaten, lg)) {
                  foundAlternate = true;
                  log.add("10 Code " + k + " triggers SPLG " + result.splg
                      + " without LA, but alternative SPLG " + lg + " found");
                  break;
                }
            if (!foundAlternate)
              return;
            reasons.add(s.name);
          }
        }
      }
    }
    // Same all-or-nothing check for DMB.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("DMB")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(result.splg_raw))
            continue;
          int dmb = parseDMB(falldaten, result);
          if (s.min_value <= dmb && dmb < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (!splgs.contains(result.splg_raw))
              continue;
            boolean foundAlternate = false;
            for (String lg : splgs)
              if (!lg.equals(result.splg_raw))
                if (hasLA(falldaten, lg)) {
                  foundAlternate = true;
                  log.add("10 Code " + k + " triggers SPLG " + result.splg
                      + " without LA, but alternative SPLG " + lg + " found");
                  break;
                }
            if (!foundAlternate)
              return;
            reasons.add(s.name);
          }
        }
      }
    }
    // Same all-or-nothing check for Alter.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("Alter")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(result.splg_raw))
            continue;
          int alter = parseAgeY(falldaten, result);
          if (s.min_value <= alter && alter < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (!splgs.contains(result.splg_raw))
              continue;
            boolean foundAlternate = false;
            for (String lg : splgs)
              if (!lg.equals(result.splg_raw))
                if (hasLA(falldaten, lg)) {
                  foundAlternate = true;
                  log.add("10 Code " + k + " triggers SPLG " + result.splg
                      + " without LA, but alternative SPLG " + lg + " found");
                  break;
                }
            if (!foundAlternate)
              return;
            reasons.add(s.name);
          }
        }
      }
    }
    // Same all-or-nothing check for Tage.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("Tage")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(result.splg_raw))
            continue;
          int tage = parseAgeD(falldaten, result);
          if (s.min_value <= tage && tage < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (!splgs.contains(result.splg_raw))
              continue;
            boolean foundAlternate = false;
            for (String lg : splgs)
              if (!lg.equals(result.splg_raw))
                if (hasLA(falldaten, lg)) {
                  foundAlternate = true;
                  log.add("10 Code " + k + " triggers SPLG " + result.splg
                      + " without LA, but alternative SPLG " + lg + " found");
                  break;
                }
            if (!foundAlternate)
              return;
            reasons.add(s.name);
          }
        }
      }
    }
    // Same all-or-nothing check for Freiwilligkeit.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("Freiwilligkeit")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(result.splg_raw))
            continue;
          int fwill = parseFreiwilligkeit(falldaten, result);
          if (s.min_value <= fwill && fwill < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (!splgs.contains(result.splg_raw))
              continue;
            boolean foundAlternate = false;
            for (String lg : splgs)
              if (!lg.equals(result.splg_raw))
                if (hasLA(falldaten, lg)) {
                  foundAlternate = true;
                  log.add("10 Code " + k + " triggers SPLG " + result.splg
                      + " without LA, but alternative SPLG " + lg + " found");
                  break;
                }
            if (!foundAlternate)
              return;
            reasons.add(s.name);
          }
        }
      }
    }
    // Reached only when every relevant code had an alternative; an empty set records nothing.
    if (!reasons.isEmpty())
      codereasons.put(10, reasons);
  }

  // ambulanter Eingriff
  private void check11AmbExt(Falldaten falldaten, Result result, Map<Integer, Set<String>> codereasons) {
    // Every CHOP code mapping to the raw SPLG must have ambExt "3". The first one that does not
    // ends the method without reason 11. Diagnoses and AD values are not considered.
    TreeSet<String> reasons = new TreeSet<String>();
    for (FalldatenBehandlung b : falldaten.behandlungen) {
      Set<String> splgs = getSPLGsForCode(CatalogType.CHOP, b.code);
      if (!splgs.contains(result.splg_raw))
        continue;
      if (!b.ambExt.equals("3"))
        return;
      reasons.add(b.code);
    }
    if (!reasons.isEmpty()) {
      codereasons.put(11, reasons);
      log.add("The codes " + asString(reasons) + " trigger SPLG " + result.splg
          + " without LA, but they are amb-ext and thus OK");
    }
  }

  /**
   * Collects codes that map to the raw SPLG where none of the code's SPLGs, the selected one
   * included, passes hasLA. CHOP codes with ambExt "3" are left out; diagnoses and AD values have
   * no such exemption.
   */
  private Set<String> getCodesForSPLG(Falldaten falldaten, Result result) {
    TreeSet<String> reasons = new TreeSet<String>();
    for (FalldatenBehandlung b : falldaten.behandlungen) {
      Set<String> splgs = getSPLGsForCode(CatalogType.CHOP, b.code);
      if (!splgs.contains(result.splg_raw))
        continue;
      boolean foundAlternate = false;
      for (String lg : splgs)
        if (hasLA(falldaten, lg)) {
          foundAlternate = true;
          break;
        }
      if (!foundAlternate) {
        if (!b.ambExt.equals("3"))
          reasons.add(b.code);
      }
    }
    for (FalldatenDiagnose d : falldaten.diagnosen) {
      Set<String> splgs = getSPLGsForCode(CatalogType.ICD, d.code);
      if (!splgs.contains(result.splg_raw))
        continue;
      boolean foundAlternate = false;
      for (String lg : splgs)
        if (hasLA(falldaten, lg)) {
          foundAlternate = true;
          break;
        }
      if (!foundAlternate) {
        reasons.add(d.code);
      }
    }
    // AD values use the same half-open range test as checkEpisodes, restricted to definition Codes
    // of the raw SPLG.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("SSW")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(result.splg_raw))
            continue;
          int ssw = parseSSW(falldaten, result);
          if (s.min_value <= ssw && ssw < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (!splgs.contains(result.splg_raw))
              continue;
            boolean foundAlternate = false;
            for (String lg : splgs)
              if (hasLA(falldaten, lg)) {
                foundAlternate = true;
                break;
              }
            if (!foundAlternate)
              reasons.add(s.name);
          }
        }
      }
    }
    // Same collection for GGW values.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("GGW")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(result.splg_raw))
            continue;
          int ggw = parseGGW(falldaten, result);
          if (s.min_value <= ggw && ggw < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (!splgs.contains(result.splg_raw))
              continue;
            boolean foundAlternate = false;
            for (String lg : splgs)
              if (hasLA(falldaten, lg)) {
                foundAlternate = true;
                break;
              }
            if (!foundAlternate)
              reasons.add(s.name);
          }
        }
      }
    }
    // Same collection for DMB values.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("DMB")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(result.splg_raw))
            continue;
          int dmb = parseDMB(falldaten, result);
          if (s.min_value <= dmb && dmb < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (!splgs.contains(result.splg_raw))
              continue;
            boolean foundAlternate = false;
            for (String lg : splgs)
              if (hasLA(falldaten, lg)) {
                foundAlternate = true;
                break;
              }
            if (!foundAlternate)
              reasons.add(s.name);
          }
        }
      }
    }
    // Same collection for Alter.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("Alter")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(result.splg_raw))
            continue;
          int alter = parseAgeY(falldaten, result);
          if (s.min_value <= alter && alter < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (!splgs.contains(result.splg_raw))
              continue;
            boolean foundAlternate = false;
            for (String lg : splgs)
              if (hasLA(falldaten, lg)) {
                foundAlternate = true;
                break;
              }
            if (!foundAlternate)
              reasons.add(s.name);
          }
        }
      }
    }
    // Same collection for Tage.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("Tage")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(result.splg_raw))
            continue;
          int tage = parseAgeD(falldaten, result);
          if (s.min_value <= tage && tage < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (!splgs.contains(result.splg_raw))
              continue;
            boolean foundAlternate = false;
            for (String lg : splgs)
              if (hasLA(falldaten, lg)) {
                foundAlternate = true;
                break;
              }
            if (!foundAlternate)
              reasons.add(s.name);
          }
        }
      }
    }
    // Same collection for Freiwilligkeit.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("Freiwilligkeit")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(result.splg_raw))
            continue;
          int fwill = parseFreiwilligkeit(falldaten, result);
          if (s.min_value <= fwill && fwill < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (!splgs.contains(result.splg_raw))
              continue;
            boolean foundAlternate = false;
            for (String lg : splgs)
              if (hasLA(falldaten, lg)) {
                foundAlternate = true;
                break;
              }
            if (!foundAlternate)
              reasons.add(s.name);
          }
        }
      }
    }
    return reasons;
  }

  // check if code triggers an SPLG with LA, but alternative SPLG without LA
  // is triggered (and is a LG!)
  private void check40AlternateTriggerNoLA(Falldaten falldaten, Result result, Collection<String> lgs,
      Map<Integer, Set<String>> codereasons) {
    // Looks for CHOP codes without ambExt "3" that do not map to the selected raw SPLG but do map
    // to a triggered non-quer SPLG in lgs, and for which no mapped SPLG passes hasLA. A code
    // mapping only to NLG is ignored. Diagnoses and AD values are not examined.
    TreeSet<String> reasons = new TreeSet<String>();
    for (FalldatenBehandlung b : falldaten.behandlungen) {
      if (b.ambExt.equals("3"))
        continue;
      Set<String> splgs = getSPLGsForCode(CatalogType.CHOP, b.code);
      if (splgs.contains(result.splg_raw))
        continue;
      if (splgs.isEmpty())
        continue;
      boolean in_lgs = false;
      for (String lg : splgs)
        if (lgs.contains(lg)) {
          in_lgs = true;
          break;
        }
      if (!in_lgs)
        continue;
      if (splgs.size() == 1 && splgs.contains("NLG"))
        // reject NLG
        continue;
      // without_la ends as the last SPLG tried, so the log names one SPLG out of possibly several,
      // in HashSet order.
      boolean has_la = false;
      String without_la = "";
      for (String lg : splgs) {
        without_la = lg;
        if (hasLA(falldaten, lg)) {
          has_la = true;
          without_la = "";
          break;
        }
      }
      if (!has_la) {
        reasons.add(b.code);
        log.add("40 The code " + b.code + " triggers the SPLG " + result.splg + " with LA, but also the SPLG "
            + without_la + " without LA");
      }
    }
    if (!reasons.isEmpty())
      codereasons.put(40, reasons);
  }

  /**
   * Collects every code whose non-stop groups belong to BPM: CHOP codes unless ambExt "3", all
   * diagnoses, and AD values in range. Unlike the other checks, it does not filter by the selected
   * SPLG. calculateLC calls it only when isBPE holds.
   */
  private void check41ElectiveBPM(Falldaten falldaten, Result result, Map<Integer, Set<String>> codereasons) {
    TreeSet<String> reasons = new TreeSet<String>();
    for (FalldatenBehandlung b : falldaten.behandlungen) {
      if (b.ambExt.equals("3"))
        continue;
      Set<String> splgs = getSPLGsForCode(CatalogType.CHOP, b.code);
      if (splgs.contains("BPM"))
        reasons.add(b.code);
    }
    for (FalldatenDiagnose d : falldaten.diagnosen) {
      Set<String> splgs = getSPLGsForCode(CatalogType.ICD, d.code);
      if (splgs.contains("BPM"))
        reasons.add(d.code);
    }
    // For AD values, the adcodes key is recorded. The range is tested per definition Code, so the
    // same key may be found more than once, and the TreeSet keeps one copy.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("SSW")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          int ssw = parseSSW(falldaten, result);
          if (s.min_value <= ssw && ssw < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (splgs.contains("BPM"))
              reasons.add(k);
          }
        }
      }
    }
    // Same range test and BPM lookup for GGW.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("GGW")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          int ggw = parseGGW(falldaten, result);
          if (s.min_value <= ggw && ggw < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (splgs.contains("BPM"))
              reasons.add(k);
          }
        }
      }
    }
    // Same for DMB.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("DMB")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          int dmb = parseDMB(falldaten, result);
          if (s.min_value <= dmb && dmb < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (splgs.contains("BPM"))
              reasons.add(k);
          }
        }
      }
    }
    // Same for Alter.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("Alter")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          int alter = parseAgeY(falldaten, result);
          if (s.min_value <= alter && alter < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (splgs.contains("BPM"))
              reasons.add(k);
          }
        }
      }
    }
    // Same for Tage.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("Tage")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          int tage = parseAgeD(falldaten, result);
          if (s.min_value <= tage && tage < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (splgs.contains("BPM"))
              reasons.add(k);
          }
        }
      }
    }
    // Same for Freiwilligkeit.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("Freiwilligkeit")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          int fwill = parseFreiwilligkeit(falldaten, result);
          if (s.min_value <= fwill && fwill < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            if (splgs.contains("BPM"))
              reasons.add(k);
          }
        }
      }
    }
    if (!reasons.isEmpty()) {
      codereasons.put(41, reasons);
    }
  }

  // ambulante elektive Eingriffe 2
  private void check42ElectiveBPE(Falldaten falldaten, Result result, Map<Integer, Set<String>> codereasons) {
    // Collects entries for SPLGs starting with BPE that fail hasLA. For CHOP codes without ambExt
    // "3" the code itself is recorded; for diagnoses and AD values the SPLG name is recorded
    // instead.
    TreeSet<String> reasons = new TreeSet<String>();
    for (FalldatenBehandlung b : falldaten.behandlungen) {
      if (b.ambExt.equals("3"))
        continue;
      Set<String> splgs = getSPLGsForCode(CatalogType.CHOP, b.code);
      for (String lg : splgs) {
        if (!lg.startsWith("BPE"))
          continue;
        if (hasLA(falldaten, lg))
          continue;
        reasons.add(b.code);
      }
    }
    for (FalldatenDiagnose d : falldaten.diagnosen) {
      Set<String> splgs = getSPLGsForCode(CatalogType.ICD, d.code);
      for (String lg : splgs) {
        if (!lg.startsWith("BPE"))
          continue;
        if (hasLA(falldaten, lg))
          continue;
        reasons.add(lg);
      }
    }
    // AD values are tested against every definition Code of the key, not only those of the
    // selected SPLG.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("SSW")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          int ssw = parseSSW(falldaten, result);
          if (s.min_value <= ssw && ssw < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            for (String lg : splgs) {
              if (!lg.startsWith("BPE"))
                continue;
              if (hasLA(falldaten, lg))
                continue;
              reasons.add(lg);
            }
          }
        }
      }
    }
    for (String k : adcodes.keySet()) {
      if (k.startsWith("GGW")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          int ggw = parseGGW(falldaten, result);
          if (s.min_value <= ggw && ggw < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            for (String lg : splgs) {
              if (!lg.startsWith("BPE"))
                continue;
              if (hasLA(falldaten, lg))
                continue;
              reasons.add(lg);
            }
          }
        }
      }
    }
    for (String k : adcodes.keySet()) {
      if (k.startsWith("DMB")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          int dmb = parseDMB(falldaten, result);
          if (s.min_value <= dmb && dmb < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            for (String lg : splgs) {
              if (!lg.startsWith("BPE"))
                continue;
              if (hasLA(falldaten, lg))
                continue;
              reasons.add(lg);
            }
          }
        }
      }
    }
    for (String k : adcodes.keySet()) {
      if (k.startsWith("Alter")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          int alter = parseAgeY(falldaten, result);
          if (s.min_value <= alter && alter < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            for (String lg : splgs) {
              if (!lg.startsWith("BPE"))
                continue;
              if (hasLA(falldaten, lg))
                continue;
              reasons.add(lg);
            }
          }
        }
      }
    }
    for (String k : adcodes.keySet()) {
      if (k.startsWith("Tage")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          int tage = parseAgeD(falldaten, result);
          if (s.min_value <= tage && tage < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            for (String lg : splgs) {
              if (!lg.startsWith("BPE"))
                continue;
              if (hasLA(falldaten, lg))
                continue;
              reasons.add(lg);
            }
          }
        }
      }
    }
    for (String k : adcodes.keySet()) {
      if (k.startsWith("Freiwilligkeit")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          int fwill = parseFreiwilligkeit(falldaten, result);
          if (s.min_value <= fwill && fwill < s.max_value) {
            Set<String> splgs = getSPLGsForCode(CatalogType.AD, k);
            for (String lg : splgs) {
              if (!lg.startsWith("BPE"))
                continue;
              if (hasLA(falldaten, lg))
                continue;
              reasons.add(lg);
            }
          }
        }
      }
    }
    if (!reasons.isEmpty()) {
      codereasons.put(42, reasons);
    }
  }

  /**
   * Reasons for one quer SPLG: CHOP and ICD codes whose non-stop groups include it, and AD values
   * in range whose definition Code belongs to it and which map to it among quer SPLGs. Granted
   * status is checked by the caller, not here.
   */
  private Set<String> getCodesForQUER(Falldaten falldaten, Result result, String splg) {
    TreeSet<String> reasons = new TreeSet<String>();
    for (FalldatenBehandlung b : falldaten.behandlungen) {
      Set<String> splgs = getSPLGsForCode(CatalogType.CHOP, b.code);
      if (!splgs.contains(splg))
        continue;
      reasons.add(b.code);
    }
    for (FalldatenDiagnose d : falldaten.diagnosen) {
      Set<String> splgs = getSPLGsForCode(CatalogType.ICD, d.code);
      if (!splgs.contains(splg))
        continue;
      reasons.add(d.code);
    }
    // AD matches need both the Code's own SPLG and the quer-only lookup to name splg.
    for (String k : adcodes.keySet()) {
      if (k.startsWith("SSW")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(splg))
            continue;
          int ssw = parseSSW(falldaten, result);
          if (s.min_value <= ssw && ssw < s.max_value) {
            Set<String> splgs = getSPLGsForCodeOnlyQuer(CatalogType.AD, k);
            if (!splgs.isEmpty() && splgs.contains(splg))
              reasons.add(s.name);
          }
        }
      }
    }
    for (String k : adcodes.keySet()) {
      if (k.startsWith("GGW")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(splg))
            continue;
          int ggw = parseGGW(falldaten, result);
          if (s.min_value <= ggw && ggw < s.max_value) {
            Set<String> splgs = getSPLGsForCodeOnlyQuer(CatalogType.AD, k);
            if (!splgs.isEmpty() && splgs.contains(splg))
              reasons.add(s.name);
          }
        }
      }
    }
    for (String k : adcodes.keySet()) {
      if (k.startsWith("DMB")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(splg))
            continue;
          int dmb = parseDMB(falldaten, result);
          if (s.min_value <= dmb && dmb < s.max_value) {
            Set<String> splgs = getSPLGsForCodeOnlyQuer(CatalogType.AD, k);
            if (!splgs.isEmpty() && splgs.contains(splg))
              reasons.add(s.name);
          }
        }
      }
    }
    for (String k : adcodes.keySet()) {
      if (k.startsWith("Alter")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(splg))
            continue;
          int alter = parseAgeY(falldaten, result);
          if (s.min_value <= alter && alter < s.max_value) {
            Set<String> splgs = getSPLGsForCodeOnlyQuer(CatalogType.AD, k);
            if (!splgs.isEmpty() && splgs.contains(splg))
              reasons.add(s.name);
          }
        }
      }
    }
    for (String k : adcodes.keySet()) {
      if (k.startsWith("Tage")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(splg))
            continue;
          int tage = parseAgeD(falldaten, result);
          if (s.min_value <= tage && tage < s.max_value) {
            Set<String> splgs = getSPLGsForCodeOnlyQuer(CatalogType.AD, k);
            if (!splgs.isEmpty() && splgs.contains(splg))
              reasons.add(s.name);
          }
        }
      }
    }
    for (String k : adcodes.keySet()) {
      if (k.startsWith("Freiwilligkeit")) {
        if (!codes.containsKey("AD_" + k))
          continue;
        for (Code s : codes.get("AD_" + k)) {
          if (!s.group.rule.splg.name.equals(splg))
            continue;
          int fwill = parseFreiwilligkeit(falldaten, result);
          if (s.min_value <= fwill && fwill < s.max_value) {
            Set<String> splgs = getSPLGsForCodeOnlyQuer(CatalogType.AD, k);
            if (!splgs.isEmpty() && splgs.contains(splg))
              reasons.add(s.name);
          }
        }
      }
    }
    return reasons;
  }

  /**
   * Computes lactrl and lactrlcodes. It finds the list status through a cascade of lookups, then
   * collects all codes without a filter and runs the checks that fit whether the selected SPLG
   * passes hasLA. It adds the quer and age checks, then picks the first reason present in a fixed
   * priority order. Every path ends in visualizeLC, so the log always shows the reason map.
   */
  private void calculateLC(Falldaten falldaten, int ageY, int ageD, Result result) {
    log.add("");
    log.add("LACTRL:");
    log.add("");
    Map<Integer, Set<String>> codereasons;
    // Lookup cascade, each step only if the previous one gave NO_LIST_EXISTS: burnr, plz and
    // standort; then burnr and plz; then burnr and plz with a one-character standort left-padded
    // with "0" ("3" becomes "03"); finally burnr with an empty plz.
    ListState slstatus = las.getStatus(falldaten.burnr, falldaten.plz, falldaten.standort, kanton);
    if (slstatus == ListState.NO_LIST_EXISTS)
      slstatus = las.getStatus(falldaten.burnr, falldaten.plz, kanton);
    if (slstatus == ListState.NO_LIST_EXISTS && falldaten.standort != null && falldaten.standort.length() == 1)
      slstatus = las.getStatus(falldaten.burnr, falldaten.plz, "0" + falldaten.standort, kanton);
    if (slstatus == ListState.NO_LIST_EXISTS)
      slstatus = las.getStatus(falldaten.burnr, "", kanton);
    result.slst = slstatus.getCode();
    codereasons = new TreeMap<Integer, Set<String>>();
    // No list at all gives lactrl 99 with an empty reason set.
    if (slstatus == ListState.NO_LIST_EXISTS) {
      result.lactrl = 99;
      codereasons.put(99, new TreeSet<String>());
      log.add("no matching list found");
      visualizeLC(result, codereasons);
      return;
    }
    result.lactrl = 0;
    result.lactrlcodes.clear();
    // Once a list exists, NLG gives lactrl 0 without any further checks.
    if (result.splg.equals("NLG")) {
      codereasons.put(0, new TreeSet<String>());
      log.add("Set to 0 due to NLG SPLG");
      visualizeLC(result, codereasons);
      return;
    }
    // This filter keeps every code, including the lc codes that calculateLGs skipped, so these
    // triggered rules can differ from those that chose the SPLG.
    Map<String, GRule> selected = collectCodesGroupsRules(falldaten, result, new CodeFilter() {
      @Override
      public boolean skip(Code code) {
        return false;
      }
    });
    Map<String, GRule> triggered = getTriggeredRules(selected, ageY, ageD);
    getLGs(triggered);
    // Non-quer triggered SPLGs in priority order. The checks use it to decide whether a code
    // matters for this case.
    Collection<String> lgs = getLGsWithoutQuer(triggered);
    // Uses result.splg, the display name, while the code checks compare against splg_raw.
    boolean la_present = hasLA(falldaten, result.splg);
    // Without LA: reasons 30, 10 and 11, plus episode reason 43 or 12/13. With LA: reason 40 and
    // the episode check.
    if (!la_present) {
      check30(falldaten, result, codereasons);
      check10AlternateSPLG(falldaten, result, codereasons);
      check11AmbExt(falldaten, result, codereasons);
      checkEpisodes(falldaten, result, lgs, false, codereasons);
    } else {
      check40AlternateTriggerNoLA(falldaten, result, lgs, codereasons);
      checkEpisodes(falldaten, result, lgs, true, codereasons);
    }
    // BPE granted without BPM adds checks 41 and 42, which take precedence in both branches below.
    boolean is_bpe = isBPE(falldaten);
    if (is_bpe) {
      check41ElectiveBPM(falldaten, result, codereasons);
      check42ElectiveBPE(falldaten, result, codereasons);
    }
    // Only the first quer SPLG that fails hasLA and has matching codes contributes reason 31; the
    // loop stops there.
    for (String splg : result.quer) {
      if (hasLA(falldaten, splg))
        continue;
      Set<String> quer_codes = getCodesForQUER(falldaten, result, splg);
      if (!quer_codes.isEmpty()) {
        if (!codereasons.containsKey(31))
          codereasons.put(31, quer_codes);
        else {
          TreeSet<String> x = new TreeSet<String>();
          x.addAll(codereasons.get(31));
          x.addAll(quer_codes);
          codereasons.put(31, x);
        }
        log.add("31 due to " + splg + ", Codes: " + codereasons.get(31));
        break;
      }
    }
    // Age check for Akutsomatik, skipped when KINC is granted or the SPLG starts with NEO. With
    // KINB granted, each CHOP code outside NLG adds "age" plus its limit when ageY is below that
    // limit; the limit is the code's min_alter, or 16 when unset. For example, ageY 10 and a code
    // with min_alter 12 give "age12". Without KINB, any ageY below 16 gives "age16".
    if (bereich == Bereich.Akutsomatik) {
      boolean la_with_age = las.hasLA(falldaten.burnr, falldaten.plz, falldaten.standort, kanton, "KINC")
          || result.splg.startsWith("NEO");
      if (!la_with_age) {
        boolean la_nongroup = las.hasLA(falldaten.burnr, falldaten.plz, falldaten.standort, kanton, "KINB");
        if (la_nongroup) {
          Set<String> reasons = new TreeSet<String>();
          Set<String> names = new TreeSet<String>();
          for (FalldatenBehandlung b : falldaten.behandlungen) {
            String k = "CHOP_" + b.code;
            if (!codes.containsKey(k))
              continue;
            for (Code s : codes.get(k)) {
              if (s.group.rule.splg.name.equals("NLG"))
                continue;
              int max = 16;
              if (s.min_alter != -1)
                max = s.min_alter;
              if (ageY < max) {
                reasons.add("age" + max);
                names.add(s.name);
              }
            }
          }
          if (!reasons.isEmpty()) {
            codereasons.put(50, reasons);
            log.add("50 due to " + codereasons.get(50) + ", Codes: " + names);
          }
        } else {
          if (ageY < 16) {
            Set<String> reasons = new TreeSet<String>();
            reasons.add("age16");
            codereasons.put(50, reasons);
            log.add("50 due to age < 16 and no KINB/KINC");
          }
        }
      }
    }
    // No LA: the first reason present among 31, 50, 10, 11 and 30 wins. 30 is passed over when the
    // episode check recorded 12 or 13, and a 10 or 11 is replaced by 41 or 42 when present. Reason
    // 43 is not part of this order.
    if (!la_present) {
      // LA priority: 31, 50, 10, 11, 30
      for (int x : new int[] { 31, 50, 10, 11, 30 }) {
        if (x == 30 && (codereasons.containsKey(12) || codereasons.containsKey(13)))
          continue;
        if (codereasons.containsKey(x)) {
          if (x == 10 || x == 11) {
            // check if we have BPE and need to check 41/42
            if (codereasons.containsKey(41)) {
              result.lactrl = 41;
              result.lactrlcodes.addAll(codereasons.get(41));
              visualizeLC(result, codereasons);
              return;
            }
            if (codereasons.containsKey(42)) {
              result.lactrl = 42;
              result.lactrlcodes.addAll(codereasons.get(42));
              visualizeLC(result, codereasons);
              return;
            }
          }
          // The codes of the winning reason become lactrlcodes, and the method ends so
          // lower-priority reasons are ignored.
          result.lactrl = x;
          result.lactrlcodes.addAll(codereasons.get(x));
          visualizeLC(result, codereasons);
          return;
        }
      }
    } else {
      // LA present
      // LA priority: 41, 42, 40, 43, 31, 50
      for (int x : new int[] { 41, 42, 40, 43, 31, 50 }) {
        // LA present: the first reason among 41, 42, 40, 43, 31 and 50 wins. 40 is skipped when 12
        // or 13 was recorded, and 43 is reported as lactrl 40 carrying the episode codes.
        if (x == 40 && (codereasons.containsKey(12) || codereasons.containsKey(13)))
          continue;
        if (codereasons.containsKey(x)) {
          result.lactrlcodes.addAll(codereasons.get(x));
          if (x == 43)
            x = 40;
          result.lactrl = x;
          visualizeLC(result, codereasons);
          return;
        }
      }
    }
    // No reason was chosen, so an explicit 0 entry is added for the log to mark as selected.
    if (result.lactrl == 0)
      codereasons.put(0, new TreeSet<String>());
    visualizeLC(result, codereasons);
  }

  /**
   * Logs each reason in ascending number with its codes and marks the one equal to lactrl, e.g.
   * "30: X Y  selected".
   */
  private void visualizeLC(Result result, Map<Integer, Set<String>> codereasons) {
    log.add("");
    log.add("Selection");
    for (Integer key : codereasons.keySet()) {
      Set<String> p = codereasons.get(key);
      if (key == result.lactrl)
        log.add(String.format("%2d: %s  selected", key, asString(p)));
      else
        log.add(String.format("%2d: %s", key, asString(p)));
    }
  }

  /**
   * True when BPE is granted but BPM is not, using undated lookups with the kanton field.
   */
  private boolean isBPE(Falldaten falldaten) {
    return las.hasLA(falldaten.burnr, falldaten.plz, falldaten.standort, kanton, "BPE")
        && !las.hasLA(falldaten.burnr, falldaten.plz, falldaten.standort, kanton, "BPM");
  }

  /**
   * Builds the rule, group and code tree for the case codes that pass the filter: diagnoses first,
   * then treatments, then active AD values, all through processCode. Only the first diagnosis and
   * the first treatment are marked first, which the HD checks rely on. The zusatz of the first
   * diagnosis is added as a non-first ICD code. Treatments carry their first two operators.
   */
  private Map<String, GRule> collectCodesGroupsRules(Falldaten falldaten, Result result, CodeFilter filter) {
    Map<String, GRule> all_codes = new TreeMap<String, GRule>();
    boolean first = true;
    // Warning 31 for no diagnoses; processCode adds the same warning for an empty first diagnosis
    // code.
    if (falldaten.diagnosen == null || falldaten.diagnosen.isEmpty())
      result.errorcode.add(new ErrorCode("w", 31));
    for (FalldatenDiagnose diagnose : falldaten.diagnosen) {
      CodeData d = new CodeData();
      d.laterality = diagnose.seitigkeit;
      d.first = first;
      d.ambExt = false;
      processCode(result, CatalogType.ICD, diagnose.code, d, all_codes, filter, falldaten);
      if (first && !diagnose.zusatz.isEmpty()) {
        d = new CodeData();
        d.laterality = diagnose.seitigkeit;
        d.first = false;
        d.ambExt = false;
        processCode(result, CatalogType.ICD, diagnose.zusatz, d, all_codes, filter, falldaten);
      }
      first = false;
    }
    first = true;
    for (FalldatenBehandlung b : falldaten.behandlungen) {
      CodeData d = new CodeData();
      d.laterality = b.seitigkeit;
      d.first = first;
      // ambExt is true only for the value "3".
      d.ambExt = (b.ambExt != null && b.ambExt.equals("3"));
      if (b.operateure != null) {
        if (b.operateure.size() > 0) {
          // Operators beyond the second are not passed on.
          FalldatenOperateur op = b.operateure.get(0);
          d.op1 = op.gln;
          d.funktion1 = op.funktion;
          d.zulassung1 = op.zulassung;
        }
        if (b.operateure.size() > 1) {
          FalldatenOperateur op = b.operateure.get(1);
          d.op2 = op.gln;
          d.funktion2 = op.funktion;
          d.zulassung2 = op.zulassung;
        }
      }
      processCode(result, CatalogType.CHOP, b.code, d, all_codes, filter, falldaten);
      first = false;
    }
    // All AD values share one CodeData: empty laterality, not first, not ambExt and no operators.
    CodeData d = new CodeData();
    d.laterality = "";
    d.first = false;
    d.ambExt = false;
    Set<String> active = matchingADCodes(falldaten, result);
    for (String code : active)
      processCode(result, CatalogType.AD, code, d, all_codes, filter, falldaten);
    return all_codes;
  }

  /**
   * Names of AD codes whose case value lies in [min_value, max_value), tested against the single
   * Code kept per name in adcodes. For instance, a range from 24 to 32 matches an ssw of "28",
   * while missing values parse to -1 and usually match nothing.
   */
  private Set<String> matchingADCodes(Falldaten falldaten, Result result) {
    TreeSet<String> matching = new TreeSet<String>();
    for (String s : adcodes.keySet()) {
      if (s.startsWith("Alter")) {
        int x = parseAgeY(falldaten, result);
        Code code = adcodes.get(s);
        if (code.min_value <= x && x < code.max_value)
          matching.add(s);
      } else if (s.startsWith("Tage")) {
        int x = parseAgeD(falldaten, result);
        Code code = adcodes.get(s);
        if (code.min_value <= x && x < code.max_value)
          matching.add(s);
      } else if (s.startsWith("SSW")) {
        int x = parseSSW(falldaten, result);
        Code code = adcodes.get(s);
        if (code.min_value <= x && x < code.max_value)
          matching.add(s);
      } else if (s.startsWith("GGW")) {
        int x = parseGGW(falldaten, result);
        Code code = adcodes.get(s);
        if (code.min_value <= x && x < code.max_value)
          matching.add(s);
      } else if (s.startsWith("DMB")) {
        int x = parseDMB(falldaten, result);
        Code code = adcodes.get(s);
        if (code.min_value <= x && x < code.max_value)
          matching.add(s);
      } else if (s.startsWith("Freiwilligkeit")) {
        int x = parseFreiwilligkeit(falldaten, result);
        Code code = adcodes.get(s);
        if (code.min_value <= x && x < code.max_value)
          matching.add(s);
      }
    }
    return matching;
  }

  /**
   * Keeps the collected rules whose conditions hold, keyed by SPLG and rule name. A rule is
   * rejected, in this order, for: icd_only when any collected code of any rule is neither ICD nor
   * AD nor a CHOP of an NLG rule; needs_chop without any collected CHOP; too few countable groups;
   * age outside the SPLG range; hd without a first ICD code in an hd group; a missing must group;
   * or too few groups surviving the per-group checks.
   */
  private Map<String, GRule> getTriggeredRules(Map<String, GRule> all_codes, int ageY, int ageD) {
    Map<String, GRule> active = new TreeMap<String, GRule>();
    for (GRule r : all_codes.values()) {
      boolean reject_rule = false;
      SPLG s = r.rule.splg;
      // The icd_only and needs_chop tests look at all collected codes of the case, not just this
      // rule's codes.
      if (s.icd_only || r.rule.icd_only) {
        boolean only_icd = true;
        for (GRule r2 : all_codes.values())
          for (GGroup g : r2.groups.values())
            for (GCode c : g.codes.values())
              if (!(c.code.catalogType == CatalogType.ICD || c.code.catalogType == CatalogType.AD
                  || (c.code.catalogType == CatalogType.CHOP && c.code.group.rule.splg.name.equals("NLG"))))
                only_icd = false;
        if (!only_icd)
          reject_rule = true;
      }
      if (r.rule.needs_chop) {
        boolean has_chop = false;
        for (GRule r2 : all_codes.values())
          for (GGroup g : r2.groups.values())
            for (GCode c : g.codes.values())
              if (c.code.catalogType == CatalogType.CHOP)
                has_chop = true;
        if (!has_chop)
          reject_rule = true;
      }
      if (reject_rule)
        continue;
      // Early count from getGroupCount, which ignores stop groups and stopIfHD groups holding a
      // first code. The exact count follows below.
      if (getGroupCount(r) < r.rule.minGroupsRequired)
        reject_rule = true;
      if (reject_rule)
        continue;
      // Unset bounds become 0 and 200, and the range is half-open: min 16 with no max accepts ageY
      // 16 to 199. A max of 0 with min 0 or unset is a day window instead: ageY 0 and ageD from 0
      // to 28.
      if (s.min_alter != -1 || s.max_alter != -1) {
        int min_alter = s.min_alter == -1 ? 0 : s.min_alter;
        int max_alter = s.max_alter == -1 ? 200 : s.max_alter;
        if (min_alter == 0 && max_alter == 0) {
          boolean valid = (ageY == 0 && 0 <= ageD && ageD <= 28);
          if (!valid)
            reject_rule = true;
        } else {
          boolean valid = (min_alter <= ageY && ageY < max_alter);
          if (!valid)
            reject_rule = true;
        }
      }
      if (reject_rule)
        continue;
      // hd rules need the first diagnosis (an ICD code marked first) inside a group flagged
      // hdGroup.
      if (r.rule.hd) {
        boolean found_hd = false;
        for (GGroup g : r.groups.values()) {
          if (!g.group.hdGroup)
            continue;
          for (GCode c : g.codes.values())
            if (c.code.catalogType == CatalogType.ICD && c.first) {
              found_hd = true;
              break;
            }
          if (found_hd)
            break;
        }
        if (!found_hd)
          reject_rule = true;
      }
      if (reject_rule)
        continue;
      // Must groups from the definition are matched by group and rule name against the collected
      // groups. One missing must group rejects the rule.
      for (Group group : r.rule.groups.values()) {
        if (!group.mustGroup)
          continue;
        boolean found_must = false;
        for (GGroup active_group : r.groups.values()) {
          if (active_group.group.name.equals(group.name) && active_group.group.rule.name.equals(group.rule.name)) {
            found_must = true;
            break;
          }
        }
        if (!found_must) {
          reject_rule = true;
          break;
        }
      }
      if (reject_rule)
        continue;
      // Per-group pass. Groups short of minCodesRequired are not counted. A stop group with enough
      // codes, or a stopIfHD group holding a first ICD code, rejects the whole rule.
      // needsBilateral groups count only when their codes' lateralities consolidate to "0", e.g. 1
      // and 2.
      int active_groups = 0;
      for (GGroup g : r.groups.values()) {
        boolean reject_group = false;
        if (g.codes.size() < g.group.minCodesRequired)
          reject_group = true;
        if (reject_group)
          continue;
        if (g.group.mustGroup && g.codes.isEmpty()) {
          reject_rule = true;
          break;
        }
        if (g.group.stop && g.codes.size() >= g.group.minCodesRequired) {
          reject_rule = true;
          break;
        }
        if (g.group.stopIfHD) {
          boolean found_hd = false;
          for (GCode c : g.codes.values())
            if (c.code.catalogType == CatalogType.ICD && c.first) {
              found_hd = true;
              break;
            }
          if (found_hd)
          {
            reject_rule = true;
            break;
          }
        }
        if (g.group.needsBilateral) {
          String consolidatedLaterality = "";
          for (GCode c : g.codes.values())
            consolidatedLaterality = consolidateLaterality(c.laterality, consolidatedLaterality);
          if (!consolidatedLaterality.equals("0"))
            reject_group = true;
        }
        if (reject_group)
          continue;
        active_groups++;
      }
      // The final count must still reach minGroupsRequired after bilateral and size filtering.
      if (active_groups < r.rule.minGroupsRequired)
        reject_rule = true;
      if (reject_rule)
        continue;
      // The key matches the one processCode used, so visualizeRules can compare collected and
      // triggered rules.
      active.put(r.rule.splg.name + "_" + r.rule.name, r);
    }
    return active;
  }

  /**
   * Counts groups that are neither stop groups nor stopIfHD groups containing a first-marked code.
   * Here a first code of any catalog counts, while the later test in getTriggeredRules needs a
   * first ICD code.
   */
  private int getGroupCount(GRule r) {
    int result = 0;
    for (GGroup g : r.groups.values()) {
      if (g.group.stop)
        continue;
      if (g.group.stopIfHD) {
        boolean found = false;
        for (GCode c : g.codes.values())
          if (c.first) {
            found = true;
            break;
          }
        if (found)
          continue;
      }
      result++;
    }
    return result;
  }

  /**
   * Puts triggered SPLGs into a TreeMap by priority, so the result is in ascending priority
   * number. An SPLG with any triggered stop_splg rule is left out, and equal priorities keep the
   * last SPLG seen. Example: A with priority 5, B with 2, and C with 9 but a stop_splg rule give
   * [B, A].
   */
  private Collection<String> getLGs(Map<String, GRule> active_codes) {
    Map<Integer, String> pr = new TreeMap<Integer, String>();
    Set<String> stopSplgs = new HashSet<String>();
    for (GRule r : active_codes.values()) {
      if (r.rule.stop_splg)
        stopSplgs.add(r.rule.splg.name);
    }
    for (GRule r : active_codes.values()) {
      String s = r.rule.splg.name;
      if (!stopSplgs.contains(s))
        pr.put(r.rule.splg.priority, s);
    }
    return pr.values();
  }

  @SuppressWarnings("unused")
  private Collection<String> getLGsOnlyQuer(Map<String, GRule> active_codes) {
    Map<Integer, String> pr = new TreeMap<Integer, String>();
    Set<String> stopSplgs = new HashSet<String>();
    for (GRule r : active_codes.values())
      if (r.rule.stop_splg)
        stopSplgs.add(r.rule.splg.name);
    for (GRule r : active_codes.values()) {
      String s = r.rule.splg.name;
      if (!stopSplgs.contains(s))
        if (r.rule.splg.quer)
          pr.put(r.rule.splg.priority, s);
    }
    return pr.values();
  }

  /**
   * Same as getLGs, but without quer SPLGs.
   */
  private Collection<String> getLGsWithoutQuer(Map<String, GRule> active_codes) {
    Map<Integer, String> pr = new TreeMap<Integer, String>();
    Set<String> stopSplgs = new HashSet<String>();
    for (GRule r : active_codes.values())
      if (r.rule.stop_splg)
        stopSplgs.add(r.rule.splg.name);
    for (GRule r : active_codes.values()) {
      String s = r.rule.splg.name;
      if (!stopSplgs.contains(s))
        if (!r.rule.splg.quer)
          pr.put(r.rule.splg.priority, s);
    }
    return pr.values();
  }

  /**
   * Adds every definition Code that matches one case code to the tree, creating the GRule, GGroup
   * and GCode entries on demand. Rules are keyed by SPLG and rule name, groups by SPLG, rule and
   * group name, and codes by the catalog key. Codes whose SPLG is not valid on the exit date are
   * skipped, AD codes get their value, and the case's operators are attached.
   */
  private void processCode(Result result, CatalogType catalogType, String code, CodeData data,
      Map<String, GRule> active_codes, CodeFilter filter, Falldaten falldaten) {
    // An empty code adds warning 31 only when it is the first diagnosis.
    if (code.isEmpty()) {
      if (data.first) {
        if (catalogType == CatalogType.ICD) {
          result.errorcode.add(new ErrorCode("w", 31));
        }
      }
      return;
    }
    String k = catalogType + "_" + code;
    // Codes the definition does not know are ignored without a warning.
    if (!codes.containsKey(k))
      return;
    for (Code s : codes.get(k)) {
      // Warning 10 is added for every matching nnb Code before the filter runs, so it is reported
      // even in passes that skip the code.
      if (s.nnb) {
        result.errorcode.add(new ErrorCode("w", 10));
      }
      if (filter.skip(s))
        continue;
      SPLG splg = s.group.rule.splg;
      // A validity window other than the whole year is compared as yyyyMMdd strings with def's
      // year in front. With validFrom 0701, an exit in June of that year sorts before the start
      // and the code is skipped. An empty austritt counts as the last day of that year.
      if (!(splg.validFrom.equals("0101") && splg.validTo.equals("1231"))) {
        String austritt = falldaten.austritt;
        if (austritt.isEmpty()) {
          austritt = def.getYear() + "1231";
        } else if (austritt.length() > 8) {
          // only the day counts, as in parseDate
          austritt = austritt.substring(0, 8);
        }
        String gueltig_von = def.getYear() + splg.validFrom;
        String gueltig_bis = def.getYear() + splg.validTo;
        if (austritt.compareTo(gueltig_von) < 0 || gueltig_bis.compareTo(austritt) < 0)
          continue;
      }
      String k1 = s.group.rule.splg.name + "_" + s.group.rule.name;
      if (!active_codes.containsKey(k1)) {
        GRule r = new GRule();
        r.rule = s.group.rule;
        active_codes.put(k1, r);
      }
      GRule r = active_codes.get(k1);
      String k2 = s.group.rule.splg.name + "_" + s.group.rule.name + "_" + s.group.name;
      if (!r.groups.containsKey(k2)) {
        GGroup g = new GGroup();
        g.group = s.group;
        r.groups.put(k2, g);
      }
      GGroup g = r.groups.get(k2);
      // A code entered twice keeps its first flag from the first entry; its laterality is merged,
      // and ambExt stays true only if every occurrence is ambExt.
      if (!g.codes.containsKey(k)) {
        GCode c = new GCode();
        c.code = s;
        c.first = data.first;
        c.laterality = data.laterality;
        c.ambExt = data.ambExt;
        g.codes.put(k, c);
      } else {
        GCode c = g.codes.get(k);
        c.laterality = consolidateLaterality(c.laterality, data.laterality);
        c.ambExt = c.ambExt && data.ambExt;
      }
      GCode c = g.codes.get(k);
      // On failure, the catch removes the code, then its group and rule if they are left empty.
      if (c.code.catalogType == CatalogType.AD) // obtain AD value
        try {
          if (c.code.name.startsWith("Alter")) {
            c.value = parseAgeY(falldaten, result);
          } else if (c.code.name.startsWith("Tage")) {
            c.value = parseAgeD(falldaten, result);
          } else if (c.code.name.startsWith("SSW")) {
            c.value = parseSSW(falldaten, result);
          } else if (c.code.name.startsWith("GGW")) {
            c.value = parseGGW(falldaten, result);
          } else if (c.code.name.startsWith("DMB")) {
            c.value = parseDMB(falldaten, result);
          } else if (c.code.name.startsWith("Freiwilligkeit")) {
            c.value = parseFreiwilligkeit(falldaten, result);
          }
        } catch (Exception ignored) {
          // remove code from maps
          g.codes.remove(k);
          if (g.codes.isEmpty())
            r.groups.remove(k2);
          if (r.groups.isEmpty())
            active_codes.remove(k1);
        }
      // Operators are appended on every call, with missing funktion and zulassung defaulting to
      // "1" and all values trimmed.
      if (data.op1 != null && !data.op1.isEmpty()) {
        String f1 = data.funktion1;
        if (f1 == null)
          f1 = "1";
        String z1 = data.zulassung1;
        if (z1 == null)
          z1 = "1";
        c.operateure.add(new Operateur(data.op1.trim(), f1.trim(), z1.trim()));
      }
      if (data.op2 != null && !data.op2.isEmpty()) {
        String f2 = data.funktion2;
        if (f2 == null)
          f2 = "1";
        String z2 = data.zulassung2;
        if (z2 == null)
          z2 = "1";
        c.operateure.add(new Operateur(data.op2.trim(), f2.trim(), z2.trim()));
      }
    }
  }

  /**
   * Cuts the string to at most len characters; shorter strings are returned as they are.
   */
  private String limit(String s, int len) {
    if (s.length() <= len)
      return s;
    return s.substring(0, len);
  }

  /**
   * Merges two laterality values. Equal values stay; "0" on either side, or the pair 1 and 2,
   * gives "0"; any other mix keeps the first argument, so ("1", "") gives "1" and ("", "1") gives
   * an empty string.
   */
  private String consolidateLaterality(String a, String b) {
    if (a.equals(b))
      return a;
    if (a.equals("0"))
      return "0";
    if (b.equals("0"))
      return "0";
    if (a.equals("1") && b.equals("2"))
      return "0";
    if (a.equals("2") && b.equals("1"))
      return "0";
    return a;
  }

  /**
   * Age in years. A missing or non-numeric value gives warning 11 and the default 50, while an
   * out-of-range value is warned about but returned as parsed.
   */
  private int parseAgeY(Falldaten falldaten, Result result) {
    Integer age = parseIntValue(falldaten.agey);
    if (age == null || age < 0 || age > 200) {
      result.errorcode.add(new ErrorCode("w", 11));
    }
    return age == null ? 50 : age;
  }

  /**
   * Age in days, 0 when missing. Warning 12 applies when agey is "0" and aged is missing or
   * outside 0 to 365. Warning 21 applies when both a positive day age and a positive year age are
   * given.
   */
  private int parseAgeD(Falldaten falldaten, Result result) {
    Integer age = parseIntValue(falldaten.aged);
    if ((falldaten.agey != null && falldaten.agey.equals("0"))) {
      if (age == null || age < 0 || age > 365)
        result.errorcode.add(new ErrorCode("w", 12));
    }
    if (age != null && age > 0) {
      if (parseAgeY(falldaten, result) > 0) {
        result.errorcode.add(new ErrorCode("w", 21));
      }
    }
    return age == null ? 0 : age;
  }

  /**
   * Only the first two characters are read, so "38+2" gives 38. A missing or unparseable value
   * gives -1, and values outside 0 to 52 add warning 13.
   */
  private int parseSSW(Falldaten falldaten, Result result) {
    Integer ssw = parseIntValue(limit(falldaten.ssw, 2));
    if (ssw != null) {
      if (ssw < 0 || ssw > 52)
        result.errorcode.add(new ErrorCode("w", 13));
    }
    return ssw == null ? -1 : ssw;
  }

  /**
   * A missing value gives -1. Values outside 250 to 20000 add warning 14 but are still returned.
   */
  private int parseGGW(Falldaten falldaten, Result result) {
    Integer ggw = parseIntValue(falldaten.ggw);
    if (ggw != null) {
      if (ggw < 250 || ggw > 20000)
        result.errorcode.add(new ErrorCode("w", 14));
    }
    return ggw == null ? -1 : ggw;
  }

  /**
   * A missing value gives -1. Values outside 0 to 10000 add warning 15 but are still returned.
   */
  private int parseDMB(Falldaten falldaten, Result result) {
    Integer dmb = parseIntValue(falldaten.dmb);
    if (dmb != null) {
      if (dmb < 0 || dmb > 10000)
        result.errorcode.add(new ErrorCode("w", 15));
    }
    return dmb == null ? -1 : dmb;
  }

  /**
   * No range check here; a missing or non-numeric value gives -1.
   */
  private int parseFreiwilligkeit(Falldaten falldaten, Result result) {
    Integer fwill = parseIntValue(falldaten.freiwilligkeit);
    return fwill == null ? -1 : fwill;
  }

  /**
   * Returns null for null, empty or non-integer input; " 12" with a leading space also gives null.
   */
  private Integer parseIntValue(String n) {
    if (n == null)
      return null;
    if (n.isEmpty())
      return null;
    try {
      return Integer.valueOf(n);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * A non-empty override wins over the patient's wohnkanton for every list lookup of this case.
   */
  private String getKanton(Falldaten falldaten) {
    if (!kantonOverride.isEmpty())
      return kantonOverride;
    return falldaten.wohnkanton;
  }

  /**
   * Chooses which definition Codes processCode considers; skip returning true leaves the code out.
   * The LGs pass skips lc codes, MFZS and MFZO keep only their flagged codes, and LC keeps all
   * codes.
   */
  private interface CodeFilter {
    boolean skip(Code code);
  }

}
