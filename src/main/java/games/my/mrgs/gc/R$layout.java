/*
 * Holds identifiers for the game center layouts; gc_dialog is the one the logout dialog inflates
 * as its content.
 */
package games.my.mrgs.gc;

public final class R$layout {
  public static final int gc_about = 2131558744;
  
  public static final int gc_dialog = 2131558745;
  
  public static final int gc_layout = 2131558746;
  
  public static final int gcslider_avatar = 2131558747;
  
  public static final int gcslider_item = 2131558748;
}
