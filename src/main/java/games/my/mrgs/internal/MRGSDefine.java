/*
 * Holds int arrays from which key strings are built. show_encript_string turns such an array into
 * text by XOR-ing each element with its position plus 39.
 */
package games.my.mrgs.internal;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSDefine {
    public static final int[] SERVER_ENCRYPT = new int[]{0}; // placeholder key

    public static final int[] SERVER_ENCRYPT_IN = new int[]{0}; // placeholder key

    public static final int[] ENCRIPT_BUFFER = new int[]{0}; // placeholder key

    public static final int[] PASTEBOARD_ENCRYPT_APPLICATIONS = new int[]{0}; // placeholder key

    public static final int[] PASTEBOARD_ENCRYPT_USERS = new int[]{0}; // placeholder key

    public static final int[] PASTEBOARD_ENCRYPT_USERS_DATA = new int[]{0}; // placeholder key

    public static final int[] LOGSERVICE_PASSWORD_KEY = new int[]{0}; // placeholder key

    //
    // Показать закодированную строку
    //
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static String show_encript_string(int[] crypted_string) {
        // Position 0 is XOR-ed with 39, position 1 with 40, and so on. Each result becomes one
        // char, so the text is as long as the array.
        String decreypted_string = "";
        for (int i = 0; i < crypted_string.length; i++)
            decreypted_string += (char) (crypted_string[i] ^ (i + 39));
        return decreypted_string;
    }
}
