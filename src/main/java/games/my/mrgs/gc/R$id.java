/*
 * Holds integer identifiers for views in the game center layouts. Code finds views by these
 * constants; the logout dialog, for example, looks up accept, reject and close_button inside the
 * inflated gc_dialog layout.
 */
package games.my.mrgs.gc;

public final class R$id {
  /**
   * Looked up as a Button by the logout dialog; a click reports that the user accepted logout.
   */
  public static final int accept = 2131361807;
  
  public static final int avatar = 2131361910;
  
  public static final int avatar_view = 2131361911;
  
  public static final int background = 2131361912;
  
  public static final int bonus_button = 2131361982;
  
  /**
   * Looked up as an ImageView by the logout dialog, where a click counts the same as reject.
   */
  public static final int close_button = 2131362065;
  
  public static final int game_description = 2131362247;
  
  public static final int game_last_login = 2131362248;
  
  public static final int game_registered = 2131362249;
  
  public static final int game_stat = 2131362250;
  
  public static final int game_status = 2131362251;
  
  public static final int game_title = 2131362252;
  
  public static final int gc_end = 2131362253;
  
  public static final int info_button = 2131362364;
  
  public static final int logout_button = 2131362635;
  
  public static final int navbar = 2131362899;
  
  public static final int rating = 2131362976;
  
  public static final int reject = 2131362980;
  
  public static final int root_layout = 2131362994;
  
  public static final int slider_view = 2131363045;
  
  public static final int spot = 2131363061;
}
