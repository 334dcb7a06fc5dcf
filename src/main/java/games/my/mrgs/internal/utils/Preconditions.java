/*
 * Argument checks that throw on a null reference or an empty character sequence and otherwise
 * return the argument unchanged, so a check can sit inline in an assignment.
 */
package games.my.mrgs.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Preconditions {
    @NonNull
    public static <T extends CharSequence> T checkStringNotEmpty(T string, Object errorMessage) {
        // The message object becomes text through String.valueOf only when the check fails, so a
        // null message yields "null".
        if (MRGSStringUtils.isEmpty(string)) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
        return string;
    }

    @NonNull
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
