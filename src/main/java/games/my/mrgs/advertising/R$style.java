/*
 * Holds int resource identifiers for the translucent and non-translucent themes.
 */
package games.my.mrgs.advertising;

public final class R$style {
    public static final int NotTranslucentTheme = 2132017564;
    public static final int TranslucentTheme = 2132018040;
}
