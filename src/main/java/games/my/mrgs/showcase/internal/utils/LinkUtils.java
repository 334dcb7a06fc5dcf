/*
 * Checks whether a whole string matches Android's Patterns.WEB_URL.
 */
package games.my.mrgs.showcase.internal.utils;

import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.regex.Pattern;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class LinkUtils {

    /**
     * matches() needs the entire string to match, so surrounding spaces make it fail.
     */
    public static boolean validateLink(@NonNull String link) {
        Pattern WEB_URL_PATTERN = Patterns.WEB_URL;
        boolean result = WEB_URL_PATTERN.matcher(link).matches();
        return result;
    }
}
