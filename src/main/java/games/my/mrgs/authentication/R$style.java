/*
 * Holds one style identifier, set once in the static block.
 */
package games.my.mrgs.authentication;

public final class R$style {
    public static final int LoginFragmentTheme;

    static {
        LoginFragmentTheme = 2132017535;
    }
}
