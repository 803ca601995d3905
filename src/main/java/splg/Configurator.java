/*
 * Holds the search settings for hospital lists (Spitallisten) and grouper definitions, and builds
 * results from them. The settings are a definitions location, a set of list locations and lists
 * registered in memory. The with* and clear* methods change these settings and return this, so
 * calls can be chained. findSpitallisten merges three sources into one Spitalliste: matching
 * entries in zip archives, then matching files in directories, then the in-memory lists.
 * findDefinition returns a single SplgDefinition from a zip archive or a directory. Both also
 * accept a version string such as "A_2023" or "A_2023_X", which is parsed into Bereich, year and
 * an optional Besonderheit.
 */
package splg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Configurator {
  /**
   * Either a zip archive or a directory of definition files; while it is null,
   * findDefinition(Bereich, int, String) returns empty.
   */
  private File defdir;
  /**
   * Each entry may be a zip archive or a directory; findSpitallisten reads every archive before
   * any directory.
   */
  private List<File> sldirs = new ArrayList<>();
  /**
   * In-memory lists keyed by slkey. The LinkedHashMap keeps insertion order, so findSpitallisten
   * adds them in registration order.
   */
  LinkedHashMap<String, List<LA>> sls = new LinkedHashMap<>();
  public static Configurator create(){
    return new Configurator();
  }

  public Configurator withDefinitionsDir(File value){
    defdir = value;
    return this;
  }

  public Configurator withSpitallistenDir(File value){
    sldirs.add(value);
    return this;
  }

  /**
   * Each code becomes an LA valid for the whole given year. Registering the same key again
   * replaces the earlier list.
   */
  public Configurator withSpitalliste(Bereich b, int jahr, String spital, String plz, String standort, boolean referenz, String kanton, String... lalist){
    String key = slkey(b, jahr, spital, plz, standort, kanton, referenz);
    List<LA> list = new ArrayList<>();
    boolean hasBPE = false;
    for(String la:lalist){
      list.add(new LA(la, jahr));
      if(la.equals("BPE")) hasBPE = true;
    }
    // For Akutsomatik, BPN is added unless BPE was given. For example, "HER1" alone yields [HER1,
    // BPN], and "BPE","HER1" yields [BPE, HER1].
    if(b == Bereich.Akutsomatik && !hasBPE){
      list.add(new LA("BPN", jahr));
    }
    sls.put(key, list);
    return this;
  }

  /**
   * The given LA objects are added unchanged and keep their own validity dates. Only the added BPN
   * gets the whole year as its range.
   */
  public Configurator withSpitalliste(Bereich b, int jahr, String spital, String plz, String standort, boolean referenz, String kanton, List<LA> lalist){
    String key = slkey(b, jahr, spital, plz, standort, kanton, referenz);
    List<LA> list = new ArrayList<>();
    boolean hasBPE = false;
    for(LA la:lalist){
      list.add(la);
      if(la.splg.equals("BPE")) hasBPE = true;
    }
    if(b == Bereich.Akutsomatik && !hasBPE){
      list.add(new LA("BPN", jahr));
    }
    sls.put(key, list);
    return this;
  }

  public Configurator clearDefinitions(){
    defdir = null;
    return this;
  }

  /**
   * Removes both the list locations and the in-memory lists; clearDefinitions leaves all of these
   * untouched.
   */
  public Configurator clearSpitallisten(){
    sldirs.clear();
    sls.clear();
    return this;
  }

  //helper
  private String slkey(Bereich b, int jahr, String spital, String plz, String standort, String kanton, boolean referenz){
    // For example, Akutsomatik, 2023, "S1", "8000", "", "ZH", true gives
    // "Akutsomatik_2023_S1_8000__ZH_1". findSpitallisten splits this key on underscores, so its
    // parts keep their positions only while spital, plz, standort and kanton contain no
    // underscore.
    String key = b + "_" + jahr + "_" + spital + "_" + plz+ "_" + standort+ "_" + kanton+ "_" + (referenz?"1":"0");
    return key;
  }

  /**
   * Accepts "<letter>_<year>" or "<letter>_<year>_<besonderheit>", where the letter is A, P or R.
   * Any other shape, a non-numeric year or an out-of-range year throws IllegalStateException.
   */
  public Spitalliste findSpitallisten(String version){
    //throws IllegalStateException if invalid slversion
    String[] parts;
    Bereich b;
    int jahr;
    parts = version.split("_");
    if(parts.length < 2) throw(new IllegalStateException("Invalid slversion " + version));
    switch(parts[0]){
    case "A": b = Bereich.Akutsomatik; break;
    case "P": b = Bereich.Psychiatrie; break;
    case "R": b = Bereich.Rehabilitation; break;
    default: throw(new IllegalStateException("Invalid slversion " + version));
    }
    try{
      jahr = Integer.parseInt(parts[1]);
    } catch (NumberFormatException e){
      throw(new IllegalStateException("Invalid slversion " + version));
    }
    // Only years 2012 to 2099 inclusive are accepted.
    if(jahr < 2012 || jahr > 2099) throw(new IllegalStateException("Invalid slversion " + version));
    if (parts.length == 2){
      return findSpitallisten(b, jahr);
    } else if(parts.length == 3){
      return findSpitallisten(b, jahr, parts[2]);
    } else throw(new IllegalStateException("Invalid slversion " + version));
  }

  public Spitalliste findSpitallisten(Bereich b, int jahr){
    return findSpitallisten(b, jahr, "");
  }

  //helper
  private boolean matchingFilenameSL(Bereich b, int jahr, String besonderheit, String filename){
    // Names starting with "splg" are definition files, so they are never taken as lists.
    if(filename.toLowerCase().startsWith("splg")) return false;

    int i = filename.lastIndexOf('.');
    if(i == -1) return false;
    String filenameWE = filename.substring(0, i);
    String fileSuffix = filename.substring(i+1);
    // The extension check is case-sensitive, so "x.JSON" is rejected.
    if(!fileSuffix.equals("json") && !fileSuffix.equals("dat")) return false;

    if(filenameWE.toLowerCase().startsWith("spitalliste_")) filenameWE = filenameWE.substring("spitalliste_".length());
    else if(filenameWE.toLowerCase().startsWith("spitallisten_")) filenameWE = filenameWE.substring("spitallisten_".length());
    else if(filenameWE.toLowerCase().startsWith("sl_")) filenameWE = filenameWE.substring("sl_".length());
    String[] parts = filenameWE.split("_");
    // After the optional prefix is removed, four parts are needed: Bereich letter, year, a number
    // and a Besonderheit. For example, "spitalliste_A_2023_2_ZH.json" matches Akutsomatik 2023
    // when besonderheit is "" or "ZH".
    if(parts.length < 4) return false;
    if(!parts[0].equals(b.toString().substring(0, 1))) return false;
    Optional<Integer> number = parseIntOptional(parts[1]);
    if(!number.isPresent()) return false;
    if(number.get() != jahr) return false;
    number = parseIntOptional(parts[2]);
    if(!number.isPresent()) return false;
    // An empty besonderheit accepts any fourth part.
    if(besonderheit.equals("") || besonderheit.equals(parts[3])) { //match or no yet found
    } else {
      return false;
    }
    return true;
  }

  public Spitalliste findSpitallisten(Bereich b, int jahr, String besonderheit){
    Spitalliste sl = new Spitalliste();
    sl.bereich = b;
    sl.year = jahr;
    // First pass: each entry that is a file is read as a zip archive.
    for(File f:sldirs){
      if(f.isFile()){
        try(ZipInputStream zip = new ZipInputStream(new FileInputStream(f))){
          ZipEntry en = zip.getNextEntry();
          while(en != null){
            if(this.matchingFilenameSL(b, jahr, besonderheit, en.getName())){
              byte[] data = zip.readAllBytes();
              sl.loadAdditional(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8), en.getName());
              // Only the first matching entry of each archive is loaded; later matching entries in
              // the same archive are ignored.
              break; //only the first match is used
            }
            en = zip.getNextEntry();
          }
        } catch(Exception e){
          e.printStackTrace();
        }
      }
  }
    for(File d:sldirs){
      if(!d.isDirectory()) continue;
      // Second pass: every matching file in a directory is loaded, in the order listFiles returns
      // them.
      for(File f:d.listFiles()){
        if(this.matchingFilenameSL(b, jahr, besonderheit, f.getName())){
          try {
            sl.loadAdditional(f);
          } catch(IOException e){
            e.printStackTrace();
          }
        }
      }
    }

    for(String key: sls.keySet()){
      // Key parts by position: 0 Bereich, 1 year, 2 spital, 3 plz, 4 standort, 5 kanton, 6
      // referenz flag.
      String[] parts = key.split("_");
      if(!parts[0].equals(b.toString())) continue; //wrong bereich
      if(!(Integer.parseInt(parts[1]) == jahr)) continue; //wrong year
      // Here the besonderheit is compared with the kanton part of the key.
      if(!(besonderheit.equals("") || parts[5].equals(besonderheit))) continue; //wrong besonderheit
      boolean hasBPE = false;
      // Drops the Bereich and year. For example, "Akutsomatik_2023_S1_8000__ZH_1" becomes
      // "S1_8000__ZH_1".
      String listKey = parts[2] + "_" + parts[3] + "_" + parts[4] + "_" + parts[5] + "_" + parts[6];
      for(LA la:sls.get(key)){
        sl.addLA(listKey, la);
        if(la.splg.equals("BPE")) hasBPE = true;
      }
      if(!hasBPE && b == Bereich.Akutsomatik){
        sl.addLA(listKey, "BPN");
      }
      if(!sl.spitaeler.contains(parts[2])){
        sl.spitaeler.add(parts[2]);
      }
      String standort = parts[2] + "_" + parts[3];
      // An empty standort part is left out, so the example key gives the location "S1_8000".
      if(!parts[4].isEmpty()) standort = standort + "_" + parts[4];
      if(!sl.standorte.contains(standort)){
        sl.standorte.add(standort);
      }
    }
    return sl;
  }

  public Optional<SplgDefinition> findDefinition(String version){
    //throws IllegalStateException if invalid release
    String[] parts;
    Bereich b;
    int jahr;
    parts = version.split("_");
    if(parts.length < 2) throw(new IllegalStateException("Invalid release " + version));
    switch(parts[0]){
    case "A": b = Bereich.Akutsomatik; break;
    case "P": b = Bereich.Psychiatrie; break;
    case "R": b = Bereich.Rehabilitation; break;
    default: throw(new IllegalStateException("Invalid release " + version));
    }
    try{
      jahr = Integer.parseInt(parts[1]);
    } catch (NumberFormatException e){
      throw(new IllegalStateException("Invalid release " + version));
    }
    if(jahr < 2012 || jahr > 2099) throw(new IllegalStateException("Invalid release " + version));
    if (parts.length == 2){
      return findDefinition(b, jahr);
    } else if(parts.length == 3){
      return findDefinition(b, jahr, parts[2]);
    } else throw(new IllegalStateException("Invalid release " + version));
  }

  public Optional<SplgDefinition> findDefinition(Bereich b, int jahr){
    return findDefinition(b, jahr, "");
  }

  //helper
  private boolean matchingFilenameDef(Bereich b, int jahr, String besonderheit, String filename){
    // Excludes list files and names starting with "cat_", so they are never read as definitions.
    if(filename.toLowerCase().startsWith("spitalliste")) return false;
    if(filename.toLowerCase().startsWith("cat_")) return false;

    int i = filename.lastIndexOf('.');
    if(i == -1) return false;
    String filenameWE = filename.substring(0, i);
    String fileSuffix = filename.substring(i+1);
    if(!fileSuffix.equals("json") && !fileSuffix.equals("dat")) return false;

    // Unlike the list matcher, this prefix check is case-sensitive.
    if(filenameWE.startsWith("splg_")) filenameWE = filenameWE.substring("splg_".length());
    else if(filenameWE.startsWith("def_")) filenameWE = filenameWE.substring("def_".length());
    String[] parts = filenameWE.split("_");
    // Three parts are needed (letter, year, numeric version); a fourth is optional.
    if(parts.length < 3) return false;
    if(!parts[0].equals(b.toString().substring(0, 1))) return false;
    Optional<Integer> number = parseIntOptional(parts[1]);
    if(!number.isPresent()) return false;
    if(number.get() != jahr) return false;
    number = parseIntOptional(parts[2]);
    if(!number.isPresent()) return false;
    String varparts = "";
    if(parts.length >= 4){
      varparts = parts[3];
    }
    // The match must be exact, so an empty besonderheit accepts only names with no fourth part.
    // "splg_A_2023_5.json" matches (A, 2023, ""), while "splg_A_2023_5_X.json" matches only "X".
    if(besonderheit.equals(varparts)) { //match or no yet found
    } else {
      return false;
    }
    return true;
  }

  /**
   * Returns the numeric third part. Call it only with names that passed matchingFilenameDef,
   * because that check guarantees the part parses.
   */
  private int getDefVersion(String filename){
    String filenameWE = filename.substring(0, filename.lastIndexOf('.'));
    if(filenameWE.startsWith("splg_")) filenameWE = filenameWE.substring("splg_".length());
    else if(filenameWE.startsWith("def_")) filenameWE = filenameWE.substring("def_".length());
    String[] parts = filenameWE.split("_");
    return parseIntOptional(parts[2]).get();
  }

  public Optional<SplgDefinition> findDefinition(Bereich b, int jahr, String besonderheit){
    if(defdir == null) return Optional.empty();

    // In a zip archive the first matching entry is returned; no version comparison is made.
    if(defdir.isFile()){
      try(ZipInputStream zip = new ZipInputStream(new FileInputStream(defdir))){
        ZipEntry en = zip.getNextEntry();
        while(en != null){
          String filename = en.getName();
          if(this.matchingFilenameDef(b, jahr, besonderheit, filename)){
            byte[] data = zip.readAllBytes();
            // Entries ending in ".dat" are gunzipped before parsing, while ".json" entries are
            // read directly as UTF-8.
            if(filename.endsWith(".dat")){
              return Optional.of(SplgDefinition.load(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(data)), StandardCharsets.UTF_8)));
            } else {
              return Optional.of(SplgDefinition.load(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8)));
            }
          }
          en = zip.getNextEntry();
        }
      } catch(Exception e){
        e.printStackTrace();
        return Optional.empty();
    }
    } else {
      File uselatest = null;
      int currentlatest = 0;

      // In a directory the match with the highest version number wins. For example, versions 3 and
      // 5 for A_2023 select 5.
      for(File f:defdir.listFiles()){
        String filename = f.getName();
        if(this.matchingFilenameDef(b, jahr, besonderheit, filename)){
          int defversion = getDefVersion(filename);
          // Because the comparison is strict and starts at 0, a tie keeps the first file seen and
          // a version of 0 or less is never chosen.
          if(defversion > currentlatest){
            uselatest = f;
            currentlatest = defversion;
          }
        }
      }
      if(uselatest != null){
        try{
          return Optional.of(SplgDefinition.load(uselatest));
        } catch(IOException e){
          return Optional.empty();
        }
      }
    }
    return Optional.empty();
  }

  //helper
  private Optional<Integer> parseIntOptional(String str){
    try {
      return Optional.of(Integer.valueOf(str));
    } catch (NumberFormatException  e){
      return Optional.empty();
    }
  }
}
