/*
 * Pairs a string lg with a double score (punkte).
 */
package splg;

class LgPunkt{
  public String lg;
  public double punkte;
  
  public LgPunkt(String lg, double punkte){
    this.lg = lg;
    this.punkte = punkte;
  }
}
