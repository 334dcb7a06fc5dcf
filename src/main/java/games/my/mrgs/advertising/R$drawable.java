/*
 * Holds int resource identifiers for the advertising module's drawables, one constant per resource
 * name.
 */
package games.my.mrgs.advertising;

public final class R$drawable {
    public static final int ic_banner_close = 2131231257;
    public static final int ic_banner_sound_off = 2131231258;
    public static final int ic_banner_sound_on = 2131231259;
    public static final int ic_close_back = 2131231268;
}
