/*
 * Holds integer resource identifiers for the login and logout icons.
 */
package games.my.mrgs.gc;

public final class R$drawable {
  public static final int ico_login = 2131231287;
  
  public static final int ico_logout = 2131231288;
}
