/*
 * Integer view id constants for three views: a fragment container, a loader view and a web view.
 */
package games.my.mrgs.support;

public final class R$id {
    public static final int fragment_container = 2131362243;

    public static final int loader_view = 2131362629;

    public static final int web_view = 2131363357;
}
