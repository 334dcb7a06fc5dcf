/*
 * Holds int resource identifiers for the advertising views, such as the close and mute buttons,
 * progress indicators, image, video and web view.
 */
package games.my.mrgs.advertising;

public final class R$id {
    public static final int close_button = 2131362065;
    public static final int close_progress = 2131362067;
    public static final int image = 2131362327;
    public static final int image_container = 2131362330;
    public static final int mute_button = 2131362892;
    public static final int progress_bar = 2131362970;
    public static final int video = 2131363318;
    public static final int webview = 2131363358;
}
