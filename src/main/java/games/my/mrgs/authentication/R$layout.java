/*
 * Two layout identifiers, assigned in a static block rather than at declaration.
 */
package games.my.mrgs.authentication;

public final class R$layout {
    public static final int login_fragment;
    public static final int mrgs_activty_my_games_subscription;

    static {
        login_fragment = 2131558766;
        mrgs_activty_my_games_subscription = 2131558855;
    }
}
