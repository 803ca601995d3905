/*
 * Holds a grouper license: licensee, licensed version, type, creation time and licensed modules.
 * The license is checked against a code derived from these fields. A license is either read from a
 * text file or Reader, or built in memory, in which case the code is computed at once. isValid and
 * isModuleValid recompute the code from the current fields and compare it with the stored one.
 * check combines these tests for a grouper version, a definition year and a Bereich, and throws
 * IllegalStateException on the first failure.
 */
package splg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GrouperLicense {
  /**
   * This one static formatter serves both parsing and writing, so the stored creation time and the
   * text used for the code share a single format.
   */
  private static DateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**
   * These bytes are combined with the data in calculateLicensecode before hashing.
   */
  private byte[] key = "SPLG Grouper Version {0}".getBytes(StandardCharsets.UTF_8);
  private String licensee;
  private int version;
  private GrouperLicenseType type;
  private Date created;
  private List<GrouperLicenseModule> modules = new ArrayList<>();
  private String licensecode;

  /**
   * Any read or parse failure leaves licensecode empty, so isValid and isModuleValid then return
   * false.
   */
  public GrouperLicense(File f){
    try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
      read(r);
    } catch (IOException e) {
      this.licensecode = "";
    } catch (Exception e) {
      this.licensecode = "";
    } 
  }

  public GrouperLicense(Reader r){
    read(r);
  }

  /**
   * Blank lines are dropped and each remaining line is trimmed. The order is: licensee, "<version>
   * <type>", creation time, license code, then module names. A "Modules:" header line is skipped.
   */
  public void read(Reader r){
    try {
      BufferedReader br = new BufferedReader(r);
      String line = br.readLine();
      List<String> lines = new ArrayList<>();
      while(line != null){
        line = line.trim();
        if(!line.isEmpty()) lines.add(line);
        line = br.readLine();
      }
      // With fewer than four lines, only licensecode is set (to ""), and the other fields stay
      // unset.
      if(lines.size() < 4){
        this.licensecode = "";
        return;
      }
      int i;
      i = 0;
      this.licensee = lines.get(i++);
      int tmp = lines.get(i).indexOf(' ');
      this.version = Integer.parseInt(lines.get(i).substring(0, tmp));
      this.type = GrouperLicenseType.valueOf(lines.get(i).substring(tmp+1).trim());
      i++;
      this.created = datefmt.parse(lines.get(i++));
      // The stored code is taken as read. It is only compared with the computed code later, in
      // isValid and isModuleValid.
      this.licensecode = lines.get(i++);
      for(String modstr:lines.subList(i, lines.size())){
        if(modstr.equals("Modules:")) continue; 
        this.modules.add(GrouperLicenseModule.valueOf(modstr));
      }
    } catch(Exception e){
      this.licensecode = "";
    }
  }

  public GrouperLicense(String licensee, int version, GrouperLicenseType type, GrouperLicenseModule... modules){
    this(licensee, version, type, new Date(), modules);
  }

  public GrouperLicense(String licensee, int version, GrouperLicenseType type, Date date, GrouperLicenseModule... modules){
    this.licensee = licensee;
    this.version = version;
    this.type = type;
    this.created = date;
    if(modules != null)
      this.modules.addAll(Arrays.asList(modules));
    // Computing the code here means a newly built license passes its own code check.
    this.licensecode = calculateLicensecode();
  }

  public void addModule(GrouperLicenseModule module){
    this.modules.add(module);
    // The code covers the module list, so it must be recomputed after any change to that list.
    this.licensecode = calculateLicensecode();
  }

  /**
   * Fails if the code is empty or does not match the fields. A development license
   * (Entwicklerlizenz) also expires. Otherwise the requested version must not exceed the licensed
   * one.
   */
  public boolean isValid(int grouper_version){
    if(licensecode.isEmpty()) return false;
    if(!licensecode.equals(calculateLicensecode())) return false;
    if(type.equals(GrouperLicenseType.Entwicklerlizenz)){
      Calendar cal = Calendar.getInstance();
      Date now = cal.getTime();
      cal.setTime(this.created);
      cal.setLenient(true);
      // Three months plus one day: a license created on the 10th at noon stays valid until noon on
      // the 11th, three months later.
      cal.add(Calendar.MONTH, 3);
      cal.add(Calendar.DAY_OF_MONTH, 1); //am Tag des Ablaufs noch gültig
      Date endtime = cal.getTime();
      if(endtime.before(now)) return false;
    }
    return grouper_version <= this.version;
  }

  public boolean isModuleValid(GrouperLicenseModule module){
    if(licensecode.isEmpty()) return false;
    if(!licensecode.equals(calculateLicensecode())) return false;
    return this.modules.contains(module);
  }

  public List<GrouperLicenseModule> getModules(){
    return new ArrayList<>(this.modules);
  }
  
  public String getLicensee (){
    return this.licensee;
  }

  public int getVersion (){
    return this.version;
  }

  public GrouperLicenseType getType (){
    return this.type;
  }

  public Date getCreated (){
    return this.created;
  }

  public String getLicensecode (){
    return this.licensecode;
  }

  /**
   * Builds licensee, version, type, formatted date and module names into one string, which is then
   * hashed with SHA-1 after the key bytes are mixed in.
   */
  private String calculateLicensecode(){
    StringBuilder sb = new StringBuilder();
    sb.append(this.licensee);
    sb.append(this.version);
    sb.append(this.type);
    sb.append(datefmt.format(created));

    for(GrouperLicenseModule module: this.modules){
      sb.append(module);
    }
    byte[] data = sb.toString().getBytes(Charset.forName("UTF-8"));

    String licensecode;
    try{
      MessageDigest sha = MessageDigest.getInstance("SHA-1");
      int i = 0;
      // Each data byte is XORed with the key byte at the same position. The key index wraps to 0
      // when it reaches the key length, so the key repeats across longer data.
      for(int j=0;i<data.length;j++) {
        if (j >= key.length) {
          j = 0;
        }
        data[i] = (byte)(data[i] ^ key[j]);
        i++;
      }
      StringBuilder sb2 = new StringBuilder();
      byte[] hash = sha.digest(data);
      for(i = 0; i < hash.length; i++){
        // The 20-byte digest becomes 40 hex characters, with a dash after every four, for example
        // "ab12-cd34-...". That gives 10 groups and 49 characters.
        if(i > 0 && i%2 == 0) sb2.append("-");
        sb2.append(String.format("%02x", hash[i]));
      }
      licensecode = sb2.toString();
    } catch (NoSuchAlgorithmException e) {
      licensecode = "";
    }

    return licensecode;
  }

  /**
   * Returns the first entry in the listing whose name starts with "license" and ends with ".txt",
   * ignoring case. It returns null if basepath is not a readable directory.
   */
  public static File getLicFile(File basepath){
    if(!basepath.isDirectory()) return null;
    if(basepath.listFiles() == null) return null;

    for(File f:basepath.listFiles()){
      if(f.getName().toLowerCase().startsWith("license")
          && f.getName().toLowerCase().endsWith(".txt")){
        return f;
      }
    }

    return null;
  }

  @Override
  public String toString(){
    if(this.licensecode == null || this.licensecode.equals("")) return "";

    StringBuilder sb = new StringBuilder();
    sb.append(this.licensee).append("\r\n");
    sb.append(this.version + " " + this.type).append("\r\n");
    sb.append(datefmt.format(this.created) + "\r\n");
    sb.append(this.licensecode).append("\r\n");
    sb.append("Modules:\r\n");
    for(GrouperLicenseModule module: this.modules){
      sb.append(module).append("\r\n");
    }
    return sb.toString();
  }
  //throws IllegalStateException if check failed
  public void check(int overall_version, Bereich bereich, SplgDefinition definition){
    if(!this.isValid(overall_version)){
          throw new IllegalStateException("License not valid for grouper " + overall_version);
    }
    if (definition == null){
      throw new IllegalStateException("No Definition set");
    }
    int def_year = definition.getYear();
    int def_version = def_year;

    // Licenses with version 10 or lower count definition years relative to 2021. Definition year
    // 2023 maps to 12, which a version-10 license rejects. Higher license versions are compared
    // with the year itself.
    if (this.getVersion() <= 10){
      def_version = def_year - 2021 + 10;
    }

    if(!this.isValid(def_version)){
      throw new IllegalStateException("License not valid for definition year " + def_year);
    }
    this.checkBereich(bereich);
  }
  //throws IllegalStateException if check failed
  private void checkBereich(Bereich b){
    if(b == Bereich.Akutsomatik){
      if(!this.isModuleValid(GrouperLicenseModule.Grouper_Akutsomatik)) throw new IllegalStateException("License not valid for Akutsomatik");
    }
    if(b == Bereich.Rehabilitation){
      if(!this.isModuleValid(GrouperLicenseModule.Grouper_Rehabilitation)) throw new IllegalStateException("License not valid for Rehabilitation");
    }
    if(b == Bereich.Psychiatrie){
      if(!this.isModuleValid(GrouperLicenseModule.Grouper_Psychiatrie)) throw new IllegalStateException("License not valid for Psychiatrie");
    }
  }
}
