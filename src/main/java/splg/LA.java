/*
 * Pairs a code (splg) with an inclusive validity range, creates that range for a whole year, and
 * formats it. Ordering places codes starting with "BP" before all others.
 */
package splg;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LA implements Comparable<LA> {
  private static DateFormat datefmtfull = new SimpleDateFormat("dd.MM.yyyy");
  public String splg;
  public Date validFrom;
  public Date validTo;
  public LA(String splg){
    this.splg = splg;
    // Without a range, the code is valid from the epoch to the largest Date.
    this.validFrom = new Date(0L);
    this.validTo = new Date(Long.MAX_VALUE);
  }
  public LA(String splg, int year){
    this.splg = splg;
    try {
      // Both bounds are midnight of the given day, for example midnight on 1 January and midnight
      // on 31 December of the year.
      this.validFrom = this.datefmtfull.parse("01.01."+year);
      this.validTo = this.datefmtfull.parse("31.12."+year);
    } catch(ParseException e){
      this.validFrom = new Date(0L);
      this.validTo = new Date(Long.MAX_VALUE);
    }
  }
  public LA(String splg, Date validFrom, Date validTo){
    this.splg = splg;
    this.validFrom = validFrom;
    this.validTo = validTo;
  }
  public boolean isValid(Date dt){
    // Both bounds are inclusive.
    return (validFrom.compareTo(dt) <= 0 && dt.compareTo(validTo) <= 0);
  }
  private String getCompKey(){
    String s = "1";
    // A "0" or "1" prefix puts BP codes first. "BPE" sorts as "0BPE" and "HER1" as "1HER1".
    if(this.splg.startsWith("BP")) s = "0";
    return s+this.splg;
  }
  @Override
  public int compareTo(LA la){
    return(this.getCompKey().compareTo(la.getCompKey()));
  }
  @Override
  public String toString(){
    return this.splg+"|"+datefmtfull.format(this.validFrom)+"-"+datefmtfull.format(this.validTo);
  }
  public String getShortString(){
    SimpleDateFormat datefmtlocal = new SimpleDateFormat("ddMM");
    String vf = datefmtlocal.format(this.validFrom);
    String vt = datefmtlocal.format(this.validTo);
    // Only day and month are compared, so any range from 1 January to 31 December of some year
    // prints as the bare code.
    if(vf.equals("0101") && vt.equals("3112")) return this.splg;
    else return this.splg+"|"+vf+"-"+vt;
  }
}
