/*
 * Reads an MRGSMap value by key with an unchecked cast, returning defaultValue when the value is
 * null or the lookup throws.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MapUtils {
    public static <T> T get(@NonNull MRGSMap map, @NonNull String key, T defaultValue) {
        try {
            T value = (T) map.valueForKey(key);
            return value != null ? value : defaultValue;
        } catch (Throwable ignore) {
            return defaultValue;
        }
    }
}
