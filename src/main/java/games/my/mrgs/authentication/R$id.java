/*
 * Identifiers assigned in a static block, so callers read them at run time instead of inlining
 * them.
 */
package games.my.mrgs.authentication;

public final class R$id {
    public static final int loader;
    public static final int toolbar;
    public static final int web_view;
    public static final int webview;

    static {
        loader = 2131362627;
        toolbar = 2131363249;
        web_view = 2131363357;
        webview = 2131363358;
    }
}
