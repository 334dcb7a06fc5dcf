/*
 * Holds identifiers for the game center's text resources. Day, month and year each have three
 * forms: singular, plural and a separate many form.
 */
package games.my.mrgs.gc;

public final class R$string {
  public static final int ago = 2131951650;
  
  public static final int already_in_game = 2131951651;
  
  /**
   * First of three day forms; days and days_many follow the same pattern as months and years.
   */
  public static final int day = 2131951774;
  
  public static final int days = 2131951775;
  
  public static final int days_many = 2131951776;
  
  public static final int installed_game = 2131952092;
  
  public static final int last_login = 2131952096;
  
  public static final int month = 2131952189;
  
  public static final int months = 2131952190;
  
  public static final int months_many = 2131952191;
  
  public static final int new_game = 2131952284;
  
  public static final int today = 2131952373;
  
  public static final int year = 2131952510;
  
  public static final int years = 2131952511;
  
  public static final int years_many = 2131952512;
}
