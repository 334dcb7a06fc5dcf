/*
 * Holds int resource identifiers for the playable, static and video advertising layouts.
 */
package games.my.mrgs.advertising;

public final class R$layout {
    public static final int playable_ads = 2131558910;
    public static final int static_ads = 2131558930;
    public static final int video_ads = 2131558933;
}
