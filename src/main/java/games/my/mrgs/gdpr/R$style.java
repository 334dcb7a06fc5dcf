/*
 * Holds theme and style identifiers as int constants in rising order, for code that applies a
 * theme by id, as Context.setTheme(int) does.
 */
package games.my.mrgs.gdpr;

public final class R$style {
   public static final int CoppaAlertTheme = 2132017449;
   public static final int CoppaDialogTheme = 2132017450;
   public static final int GDPRTheme = 2132017531;
   public static final int mbridge_common_activity_style = 2132018472;
   public static final int mbridge_reward_theme = 2132018473;
   public static final int mbridge_transparent_common_activity_style = 2132018474;
   public static final int mbridge_transparent_theme = 2132018475;
}
