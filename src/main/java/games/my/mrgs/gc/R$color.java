/*
 * Holds integer resource identifiers for two colors in the game center package.
 */
package games.my.mrgs.gc;

public final class R$color {
  public static final int midnight_blue = 2131100516;
  
  public static final int shiny_blue = 2131100602;
}
